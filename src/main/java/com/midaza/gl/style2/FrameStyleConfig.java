package com.midaza.gl.style2;

import com.midaza.gl.util.ColorUtils;

import org.json.JSONObject;

/**
 * The single style of the frame layers ("frame", "frameLine"). It reads the same keys as the
 * polygon "default" block, with PolygonConfig's defaults.
 */
public class FrameStyleConfig {
    private boolean visible = true;
    private float height = 0;
    private int fillColor = 0xFFFFFF;
    private boolean enableOutLine = false;
    private int outLineColor = 0;
    private float outLineWidth = 1.0f;

    public FrameStyleConfig(JSONObject json) {
        visible = json.optBoolean("visible", true);
        height = (float) json.optDouble("height", 0);
        fillColor = ColorUtils.parseColorOrDefault(json.optString("fillColor"), 0xFFFFFF);
        enableOutLine = json.optBoolean("enableOutLine", false);
        // As in PolygonConfig, outline colour and width are read only when enabled.
        if (enableOutLine) {
            outLineColor = ColorUtils.parseColorOrDefault(json.optString("outLineColor"), 0);
            outLineWidth = (float) json.optDouble("outLineWidth", 1.0f);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public float getHeight() {
        return height;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isEnableOutLine() {
        return enableOutLine;
    }

    public int getOutLineColor() {
        return outLineColor;
    }

    public float getOutLineWidth() {
        return outLineWidth;
    }
}
