/*
 * Copies vertex floats, and UV floats when given, into direct native-order buffers that GLES20 can
 * read from client memory, and binds slices of the vertex data as shader attributes.
 */
package com.midaza.gl.buffer;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VertexBuffer {
    private final FloatBuffer vertexData;
    private final int vertexCount;

    private FloatBuffer secondaryData = null;

    public VertexBuffer(float[] vertexArray, int vertexCount, float[] uvs) {
        vertexData = ByteBuffer.allocateDirect(vertexArray.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertexArray);

        if (uvs != null) {
            secondaryData = ByteBuffer
                    .allocateDirect(uvs.length * Float.BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .put(uvs);
        }

        this.vertexCount = vertexCount;
    }

    public void bindAttribute(int offset, int attribute, int itemSize, int stride) {
        // offset counts floats, not bytes, since it is a FloatBuffer position; stride is in bytes
        // for GL. The position is reset afterwards so the next bind starts from 0.
        vertexData.position(offset);
        GLES20.glVertexAttribPointer(attribute, itemSize, GLES20.GL_FLOAT, false, stride, vertexData);
        GLES20.glEnableVertexAttribArray(attribute);
        vertexData.position(0);
    }

    public int getVertexCount() {
        return vertexCount;
    }
}
