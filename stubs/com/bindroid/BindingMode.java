// Stand-in for Bindroid's com.bindroid.BindingMode (library not served by any registry).
package com.bindroid;

/** Direction of a binding: ONE_WAY shows the source in the view, TWO_WAY also writes view edits back. */
public enum BindingMode {
    ONE_WAY,
    TWO_WAY
}
