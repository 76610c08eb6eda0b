/*
 * Base for feature layers that draw indexed triangles from three GL buffers: one holds interleaved
 * position and normal data, one holds per-vertex colour, and one holds 16-bit indices. The state
 * field gates drawing in three steps. The first draw moves state from -1 to 0 and passes the
 * owner's load latch to the subclass's initAsync. The subclass later calls upload on the GL thread
 * and sets state to 1. From then on, each draw binds the buffers to the owner's LightingShader and
 * issues glDrawElements. Subclasses supply culling and a priority; release deletes the three
 * buffers.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.layer.GlResource;
import com.midaza.gl.render.vertex.VertexBatch;
import com.midaza.gl.layer2.FeatureLayer;
import com.midaza.gl.shader.LightingShader;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BufferLayer extends GlResource {
    /**
     * Orders layers by ascending getPriority. It compares the sign of the double difference
     * instead of casting it to int, so a gap such as 0.4 does not collapse to 0 and count as
     * equal.
     */
    public static final Comparator<BufferLayer> SORT_BY_PRIORITY = new Comparator<BufferLayer>() {
        @Override
        public int compare(BufferLayer lhs, BufferLayer rhs) {
            if (lhs.getPriority() - rhs.getPriority() > 0) {
                return 1;
            } else if (lhs.getPriority() - rhs.getPriority() < 0) {
                return -1;
            }
            return 0;
        }
    };
    protected FeatureLayer owner;
    /**
     * Kept after upload so a subclass can refill it with new colours and push them with
     * glBufferSubData without allocating again.
     */
    protected FloatBuffer attributeBuffer;
    /**
     * Kept after upload so colours can later be changed per vertex and read back as a whole array.
     */
    protected VertexBatch geometry = null;
    protected int vertexVbo;
    protected int indexVbo;
    protected int attributeVbo;
    protected int indexCount;
    // -1: not started, 0: building, 1: ready to draw
    protected AtomicInteger state = new AtomicInteger(-1);

    BufferLayer(FeatureLayer owner) {
        this.owner = owner;
    }

    /**
     * Must run on the GL thread because it issues GLES20 calls. Sizes are in bytes: 4 per float
     * and 2 per short. For example, 10 vertices of 7 floats each give 70 floats and 280 bytes, and
     * indexCnt = 54 gives 108 bytes. indexCnt must not exceed indices.length.
     */
    protected void upload(short[] indices, int indexCnt, VertexBatch geometry) {
        indexCount = indexCnt;
        this.geometry = geometry;
        // draw reads this array with a 28-byte stride: position in the first 4 floats and the
        // normal in the next 3, at byte offset 16.
        float[] vertices = geometry.toFloatArrayWithNormal();
        float[] attributes = geometry.getColors();
        FloatBuffer vb = toFloatBuffer(vertices);
        ShortBuffer ib = toShortBuffer(indices);
        attributeBuffer = toFloatBuffer(attributes);

        vertexVbo = createBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, vb, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        attributeVbo = createBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attributeVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, attributes.length * 4, attributeBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        indexVbo = createBuffer();
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCnt * 2, ib, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        // clear only resets position and limit. The data has already been copied into the GL
        // buffers by glBufferData.
        vb.clear();
        ib.clear();
        attributeBuffer.clear();
    }

    protected abstract void initAsync(CountDownLatch latch);

    @Override
    public void draw(GLContext gl) {
        // compareAndSet lets exactly one draw call claim the build, even if draw runs again before
        // initAsync finishes.
        if (state.compareAndSet(-1, 0)) {
            initAsync(owner.getLoadLatch());
            return;
        }

        if (state.get() == 0) {
            return;
        }

        // A fully transparent layer skips every GL call.
        if (opacity == 0) {
            return;
        }

        if (isCulled(gl)) {
            return;
        }

        // A zero id means the buffer was never created, so there is nothing to bind yet.
        if (0 == vertexVbo || 0 == attributeVbo || 0 == indexVbo) {
            return;
        }

        LightingShader program = owner.getProgram();
        program.setOpacity(opacity);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexVbo);
        GLES20.glEnableVertexAttribArray(program.positionAttribLocation);
        // The stride is 7 floats (28 bytes). The position is 4 floats at offset 0 and the normal
        // is 3 floats at offset 16.
        GLES20.glVertexAttribPointer(program.positionAttribLocation, 4, GLES20.GL_FLOAT, false, Float.SIZE / 8 * 7, 0);
        GLES20.glEnableVertexAttribArray(program.normalAttribLocation);
        GLES20.glVertexAttribPointer(program.normalAttribLocation, 3, GLES20.GL_FLOAT, false, Float.SIZE / 8 * 7, 16);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attributeVbo);
        GLES20.glEnableVertexAttribArray(program.colorAttribLocation);
        // Colours are tightly packed at 4 floats per vertex, so a stride of 0 means consecutive.
        GLES20.glVertexAttribPointer(program.colorAttribLocation, 4, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
        // Indices are read as unsigned shorts, so one layer can address at most 65536 vertices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    protected abstract boolean isCulled(GLContext gl);

    public abstract double getPriority();

    @Override
    public void release() {
        super.release();
        deleteBuffers(new int[]{vertexVbo, indexVbo, attributeVbo});

    }

}
