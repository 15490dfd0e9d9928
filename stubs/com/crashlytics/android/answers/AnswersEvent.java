// Stand-in for com.crashlytics.android.answers.AnswersEvent (Answers SDK not served by any registry).
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/** An analytics event: a name and its attributes, with self-typed chained putters. */
public abstract class AnswersEvent<T extends AnswersEvent<T>> {

    final Map<String, Object> mAttributes = new LinkedHashMap<>();

    abstract String getName();

    @SuppressWarnings("unchecked")
    T put(String key, Object value) {
        mAttributes.put(key, value);
        return (T) this;
    }

    public T putCustomAttribute(String key, String value) {
        return put(key, value);
    }

    public T putCustomAttribute(String key, Number value) {
        return put(key, value);
    }

    @Override
    public String toString() {
        return getName() + mAttributes;
    }
}
