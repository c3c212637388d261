// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics.HitBuilders): maps
// of Measurement Protocol fields, with the hit type set when a builder is made.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder gathers Measurement Protocol keys in one map, seeded with its hit type; build
 * returns a copy, so later setters leave a built hit unchanged.
 */
public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder> {
        protected final Map<String, String> mMap = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        public T setAll(Map<String, String> params) {
            mMap.putAll(params);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mMap);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            mMap.put("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            mMap.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mMap.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mMap.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mMap.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mMap.put("&ev", Long.toString(value));
            return this;
        }
    }
}
