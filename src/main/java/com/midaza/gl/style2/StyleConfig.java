/*
 * Holds one parsed style: a name, a background colour and one optional object per section (frame,
 * polygon, text, point, marker). The style lookup reads sections through the getters and treats a
 * null section as absent.
 */
package com.midaza.gl.style2;

public class StyleConfig {
    private String name;
    private int backgroundColor;

    private FrameStyleConfig frameConfig;
    private PolygonConfig polygonConfig;
    private TextConfig textConfig;
    private PointConfig pointConfig;

    private MarkerConfig markerConfig;

    public StyleConfig() {
        reset();
    }

    /**
     * Sets the name to "" and the colour to -1, with every section null until a setter supplies
     * it, so readers must check sections for null.
     */
    private void reset() {
        name = "";
        backgroundColor = -1;
        frameConfig = null;
        polygonConfig = null;
        textConfig = null;
        pointConfig = null;
        markerConfig = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public FrameStyleConfig getFrameConfig() {
        return frameConfig;
    }

    public void setFrameConfig(FrameStyleConfig frameConfig) {
        this.frameConfig = frameConfig;
    }

    public PolygonConfig getPolygonConfig() {
        return polygonConfig;
    }

    public void setPolygonConfig(PolygonConfig polygonConfig) {
        this.polygonConfig = polygonConfig;
    }

    public TextConfig getTextConfig() {
        return textConfig;
    }

    public void setTextConfig(TextConfig textConfig) {
        this.textConfig = textConfig;
    }

    public PointConfig getPointConfig() {
        return pointConfig;
    }

    public void setPointConfig(PointConfig pointConfig) {
        this.pointConfig = pointConfig;
    }

    public MarkerConfig getMarkerConfig() {
        return markerConfig;
    }

    public void setMarkerConfig(MarkerConfig markerConfig) {
        this.markerConfig = markerConfig;
    }
}
