// Stand-in for Google Analytics' hit builders (com.google.android.gms.analytics.HitBuilders).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    static final String HIT_TYPE = "hit-type";
    static final String SCREEN_NAME = "screen-name";

    /**
     * This builder has no setters, and build() fills only "hit-type"; Google Analytics'
     * ScreenViewBuilder extends HitBuilder, has setters such as setCustomDimension, and keys its
     * map differently.
     */
    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(HIT_TYPE, "screenview");
            return hit;
        }
    }
}
