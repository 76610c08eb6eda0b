package com.midaza.gl.vector;

/**
 * 三维向量 (float, mutable).
 */
public class Vector3 {
    private float x;
    private float y;
    private float z;

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Scales this vector to unit length in place.
     */
    public void normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        set(x / len, y / len, z / len);
    }

    /**
     * {x, y, z}, as glUniform3fv takes it.
     */
    public float[] getValues() {
        return new float[]{x, y, z};
    }

    public static Vector3 subtract(Vector3 a, Vector3 b) {
        return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Vector3 normalized(Vector3 v) {
        Vector3 result = new Vector3(v.x, v.y, v.z);
        result.normalize();
        return result;
    }

    public static float dot(Vector3 a, Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /**
     * Right-handed cross product a × b.
     */
    public static Vector3 cross(Vector3 a, Vector3 b) {
        return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /**
     * The camera's ground "up" for a bearing in degrees: (0, 1, 0) turned counter-clockwise about z,
     * the same as Matrix4.setRotation(bearing, 0, 0, 1) applied to (0, 1, 0).
     */
    public static Vector3 directionFromAngle(double bearingDeg) {
        double rad = Math.toRadians(bearingDeg);
        return new Vector3((float) -Math.sin(rad), (float) Math.cos(rad), 0f);
    }
}
