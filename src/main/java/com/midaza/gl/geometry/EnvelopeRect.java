package com.midaza.gl.geometry;

/**
 * 平面矩形范围: (x1, y1) is the minimum corner and (x2, y2) the maximum, y pointing up.
 */
public class EnvelopeRect {
    public double x1;
    public double y1;
    public double x2;
    public double y2;

    public EnvelopeRect() {
    }

    public EnvelopeRect(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}
