package com.midaza.gl.vector;

/**
 * 二维向量 (float).
 */
public class Vector2 {
    private final float x;
    private final float y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Angle of the vector in degrees, counter-clockwise from +x, in [0, 360). It turns the same
     * way as {@link #perpendicular(Vector2)}.
     */
    public double bearing() {
        double deg = Math.toDegrees(Math.atan2(y, x));
        return deg < 0.0 ? deg + 360.0 : deg;
    }

    public static Vector2 normalize(Vector2 v) {
        float len = v.length();
        return new Vector2(v.x / len, v.y / len);
    }

    /**
     * The vector turned 90 degrees counter-clockwise.
     */
    public static Vector2 perpendicular(Vector2 v) {
        return new Vector2(-v.y, v.x);
    }

    /**
     * Unsigned angle between a and b in degrees, 0..180.
     */
    public static double angleDegrees(Vector2 a, Vector2 b) {
        double cos = (a.x * b.x + a.y * b.y) / ((double) a.length() * b.length());
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }
}
