/*
 * Immutable homogeneous four-component vector: its values are fixed at construction and read back
 * through getters or as an array.
 */
package com.midaza.gl.vector;

/**
 * 齐次四维向量 (float).
 */
public class Vector4 {
    private final float x;
    private final float y;
    private final float z;
    private final float w;

    public Vector4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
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

    public float getW() {
        return w;
    }

    /**
     * {x, y, z, w}, as glUniform4fv and Matrix.multiplyMV take it.
     */
    public float[] getValues() {
        // A fresh array on each call, so a caller can change it without changing this vector.
        return new float[]{x, y, z, w};
    }
}
