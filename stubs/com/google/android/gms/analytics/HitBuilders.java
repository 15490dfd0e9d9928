// Stand-in for com.google.android.gms.analytics.HitBuilders (play-services-analytics does not fit beside gms 17).
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builders of the field maps handed to Tracker.send. */
public class HitBuilders {

    /** Common fields, with setters that return the concrete builder. */
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mFields = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        public T set(String name, String value) {
            // A null name is stored as a key here, unlike the library, which logs a warning and
            // leaves the map unchanged.
            mFields.put(name, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mFields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
