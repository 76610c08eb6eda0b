/*
 * Contract through which callers ask for the background, the style name, and per-layer polygon,
 * text or icon, and marker styles. SourceType supplies the lowercase names that style type strings
 * are compared against.
 */
package com.midaza.gl.style;

import com.midaza.gl.model.Feature;

public interface StyleProvider {

    int getBackgroundColor();

    String getName();

    StyleData.PolygonStyleData getPolygonStyle(String layer, Feature feature);

    StyleData.TextStyleData getTextStyle(String layer, Feature feature);

    StyleData.MarkerStyleData getMarkerStyle(String layer);

    enum SourceType {
        NONE,

        ONLINE,

        LOCAL;

        /**
         * Lowercase names match the "type" strings read from JSON. NONE and any other case give
         * "none", the same default the config loaders use for type.
         */
        @Override
        public String toString() {
            switch (this) {
                case ONLINE:
                    return "online";
                case LOCAL:
                    return "local";
                case NONE:
                default:
                    return "none";
            }
        }
    }
}
