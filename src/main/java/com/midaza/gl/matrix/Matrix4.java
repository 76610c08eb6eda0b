package com.midaza.gl.matrix;

import android.opengl.Matrix;

import com.midaza.gl.util.MatrixUtils;
import com.midaza.gl.vector.Vector3;
import com.midaza.gl.vector.Vector4;

/**
 * 4x4 矩阵: 16 floats in column-major order, with the conventions of {@link Matrix}, so
 * {@link #getValues()} goes straight to glUniformMatrix4fv(..., false, ..., 0). A new matrix is
 * the identity. In-place operations post-multiply (M = M·T) like translateM/rotateM/scaleM.
 */
public class Matrix4 {
    private final float[] values = new float[16];

    public Matrix4() {
        setIdentity();
    }

    public Matrix4 setIdentity() {
        System.arraycopy(MatrixUtils.IDENTITY_MATRIX, 0, values, 0, 16);
        return this;
    }

    public Matrix4 scale(float x, float y, float z) {
        Matrix.scaleM(values, 0, x, y, z);
        return this;
    }

    /**
     * Rotates in place by angle degrees about (x, y, z), counter-clockwise seen from the axis tip.
     */
    public Matrix4 rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(values, 0, angle, x, y, z);
        return this;
    }

    public Matrix4 setRotation(float angle, float x, float y, float z) {
        Matrix.setRotateM(values, 0, angle, x, y, z);
        return this;
    }

    public Matrix4 translate(float x, float y, float z) {
        Matrix.translateM(values, 0, x, y, z);
        return this;
    }

    /**
     * @return a new matrix this·other; neither operand changes.
     */
    public Matrix4 multiply(Matrix4 other) {
        Matrix4 result = new Matrix4();
        Matrix.multiplyMM(result.values, 0, values, 0, other.values, 0);
        return result;
    }

    /**
     * @return a new vector this·v, without the perspective divide.
     */
    public Vector4 transform(Vector4 v) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, values, 0, v.getValues(), 0);
        return new Vector4(out[0], out[1], out[2], out[3]);
    }

    /**
     * Sets this to a view matrix; up needs only to point away from the view direction, it is
     * made orthogonal to it.
     */
    public void setLookAt(Vector3 eye, Vector3 center, Vector3 up) {
        Matrix.setLookAtM(values, 0, eye.getX(), eye.getY(), eye.getZ(),
                center.getX(), center.getY(), center.getZ(), up.getX(), up.getY(), up.getZ());
    }

    /**
     * Sets this to a perspective projection; fovy is the full vertical angle in degrees.
     */
    public void setPerspective(float fovy, float aspect, float near, float far) {
        MatrixUtils.setFrustumM(values, 0, fovy, aspect, near, far);
    }

    /**
     * @return a new inverse matrix; the identity if this one is singular.
     */
    public Matrix4 inverse() {
        Matrix4 result = new Matrix4();
        Matrix.invertM(result.values, 0, values, 0);
        return result;
    }

    /**
     * @return a new (M⁻¹)ᵀ, the normal matrix.
     */
    public Matrix4 inverseTranspose() {
        Matrix4 result = new Matrix4();
        Matrix.transposeM(result.values, 0, inverse().values, 0);
        return result;
    }

    public float[] getValues() {
        return values;
    }
}
