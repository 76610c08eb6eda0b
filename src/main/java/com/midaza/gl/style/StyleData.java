/*
 * Plain holders that carry resolved drawing settings for polygons, labels or icons, and markers
 * out of the style lookup. Every field is public and is written directly by the code that builds
 * them. Only the polygon holder defines value equality, and only the label holder checks whether
 * it can be drawn.
 */
package com.midaza.gl.style;

import com.midaza.gl.util.StringUtils;

public class StyleData {

    public static class PolygonStyleData {

        public boolean visible;

        public float height;

        public int fillColor;

        public boolean enableOutLine;

        public int outLineColor;

        public float outLineWidth;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PolygonStyleData)) return false;

            PolygonStyleData that = (PolygonStyleData) o;

            if (visible != that.visible) return false;
            // Float.compare is used instead of != so that NaN equals NaN and -0.0f differs from
            // 0.0f, which keeps equals consistent with the bit-based hash below.
            if (Float.compare(that.height, height) != 0) return false;
            if (fillColor != that.fillColor) return false;
            if (enableOutLine != that.enableOutLine) return false;
            if (outLineColor != that.outLineColor) return false;
            return Float.compare(that.outLineWidth, outLineWidth) == 0;
        }

        @Override
        public int hashCode() {
            int result = (visible ? 1 : 0);
            // In Java, -0.0f != +0.0f is false, so both zeros hash to 0. That is allowed, because
            // equals only needs equal objects to share a hash, not the reverse.
            result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
            result = 31 * result + fillColor;
            result = 31 * result + (enableOutLine ? 1 : 0);
            result = 31 * result + outLineColor;
            result = 31 * result + (outLineWidth != +0.0f ? Float.floatToIntBits(outLineWidth) : 0);
            return result;
        }

        @Override
        public String toString() {
            return "PolygonStyleData{" +
                    "visible=" + visible +
                    ", height=" + height +
                    ", fillColor=" + fillColor +
                    ", enableOutLine=" + enableOutLine +
                    ", outLineColor=" + outLineColor +
                    ", outLineWidth=" + outLineWidth +
                    '}';
        }
    }

    public static class TextStyleData {
        public boolean visible;
        public int textSize;

        public String type;
        public String baseUrl;

        /**
         * These defaults hold only for objects built directly. The text lookup overwrites
         * textField from its rule, while point-based styles never set it and so keep "display".
         */
        public String textField = "display";
        public String iconField = "logo";

        public int iconWidth;
        public int iconHeight;

        public int backgroundColor;
        public int foregroundColor;

        public boolean outLineEnabled;
        public int outLineColor;
        public float outLineWidth;

        public String localIcon;

        public float anchorX = 0.5f;
        public float anchorY = 0.5f;

        /**
         * Returns false when either icon size is zero or negative, or when type equals the text of
         * SourceType.LOCAL and localIcon is empty. For example, type "local", 15 by 15 and
         * localIcon "" gives false, while type "online" with the same sizes gives true.
         */
        public boolean isRenderable() {
            if (iconWidth <= 0 || iconHeight <= 0) {
                return false;
            }

            if (StringUtils.isSameString(type, StyleProvider.SourceType.LOCAL.toString())
                    && StringUtils.isEmpty(localIcon)) {
                return false;
            }

            return true;
        }

    }

    public static class MarkerStyleData {
        public float width;
        public float height;

        public int color;

        public String iconName;
    }
}
