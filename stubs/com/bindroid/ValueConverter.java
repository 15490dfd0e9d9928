// Stand-in for Bindroid's com.bindroid.ValueConverter (library not served by any registry).
package com.bindroid;

/**
 * Converts a bound value on its way from the source property to the view (convertToTarget) and,
 * for two-way bindings, back (convertToSource).
 */
public abstract class ValueConverter {

    public abstract Object convertToTarget(Object sourceValue, Class<?> targetType);

    /** Two-way bindings with a converter need this; one-way converters leave it out. */
    public Object convertToSource(Object targetValue, Class<?> sourceType) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " converts one way only");
    }
}
