/*
 * Base class for GL-backed renderables: it creates and deletes buffer and texture names, turns
 * Java arrays into direct native-order NIO buffers, and uploads them into vertex buffer objects. A
 * subclass calls createBuffer for a name, setVertexData to allocate and fill that buffer,
 * updateVertexData to overwrite it later, and the delete methods when done. setVertexData and
 * updateVertexData bind the target to GL_ARRAY_BUFFER and unbind it again, so no binding outlives
 * the call. Every GLES20 call here needs a GL context that is current on the calling thread.
 */
package com.midaza.gl.layer;

import android.opengl.GLES20;

import com.midaza.gl.task.Task;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * @describe 各种和opengl有关的layer的资源管理
 */
public abstract class GlResource implements Renderable {

    /**
     * 透明度，0 时不绘制
     */
    protected float opacity = 1f;

    /**
     * 获取顶点VBO
     *
     * @return 存储顶点描述的VBO
     */
    protected int createBuffer() {
        int[] buf = new int[1];
        // Asks GL for one unused buffer name and writes it into buf[0].
        GLES20.glGenBuffers(1, buf, 0);
        return buf[0];
    }

    /**
     * 删除VBO的ID
     */
    protected void deleteBuffer(int vbo) {
        // Name 0 refers to no buffer, so there is nothing to delete.
        if (vbo != 0) {
            GLES20.glDeleteBuffers(1, new int[]{vbo}, 0);
        }
    }

    protected void deleteTexture(int texture) {
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }

    /**
     * 删除buffers
     */
    protected void deleteBuffers(int... vbo) {
        // An empty varargs call skips GL entirely.
        if (vbo.length > 0) {
            GLES20.glDeleteBuffers(vbo.length, vbo, 0);
        }
    }

    /**
     * float数据转换为floatBuffer
     */
    protected FloatBuffer toFloatBuffer(float[] data) {
        // GL reads raw native memory, so the buffer must be direct and in native byte order; for
        // example, 6 floats give a 24-byte buffer.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(data);
        // put leaves the position at the end, and GL reads from the current position, so it is
        // rewound to 0.
        buffer.position(0);
        return buffer;
    }

    /**
     * 将short数组转变成shortBuffer
     */
    protected ShortBuffer toShortBuffer(short[] data) {
        ShortBuffer buffer = ByteBuffer.allocateDirect(data.length * Short.BYTES)
                .order(ByteOrder.nativeOrder()).asShortBuffer().put(data);
        buffer.position(0);
        return buffer;
    }

    protected void bindVertexBuffer(int vbo) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
    }

    protected void uploadBufferData(int size, Buffer data) {
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size, data,
                GLES20.GL_STATIC_DRAW);
    }

    /**
     * Uploads the vertex data into the given VBO, (re)allocating its storage
     */
    protected void setVertexData(int vbo, float[] data) {
        bindVertexBuffer(vbo);
        FloatBuffer vertexBuffer = toFloatBuffer(data);
        // glBufferData copies the data into GL storage during the call, and its size in bytes sets
        // the capacity that later updateVertexData writes must fit in.
        uploadBufferData(data.length * Float.BYTES, vertexBuffer);
        bindVertexBuffer(0);
        // clear only resets position and limit; the data already lives in the GL buffer.
        vertexBuffer.clear();
    }

    /**
     * 更新属性值
     */
    protected void updateVertexData(int vbo, float[] data) {
        bindVertexBuffer(vbo);
        FloatBuffer vertexBuffer = toFloatBuffer(data);
        // Writes from offset 0 without reallocating, so data must not exceed the size given to
        // setVertexData, or GL reports GL_INVALID_VALUE.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, data.length * Float.BYTES, vertexBuffer);
        bindVertexBuffer(0);
        vertexBuffer.clear();
    }

    protected void bindIndexBuffer(int vbo) {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo);
    }

    /**
     * 取消绑定纹理
     */
    protected void unbindTexture() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Builders override execute(ref) or provide(ref); Task's execute(param) runs provide(ref).
     * execute() has no result.
     */
    protected abstract static class WeakRefProvider<O> implements Task<WeakReference<O>> {

        @Override
        public Object execute() {
            return null;
        }
    }

    @Override
    public void release() {

    }

    /**
     * 默认绘制方式为TRIANGLE_STRIP
     */
    @Override
    public int getDrawMode() {
        // Subclasses that draw anything other than strips override this.
        return GLES20.GL_TRIANGLE_STRIP;

    }
}
