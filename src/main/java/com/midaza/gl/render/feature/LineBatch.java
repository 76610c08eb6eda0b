/*
 * Builds and draws one feature's outline. The builder packs 8 floats per vertex, position x, y, z,
 * w then colour r, g, b, a, and posts a GL-thread task that uploads them, stores the per-ring
 * vertex counts and moves state from 0 to 1. onDraw does nothing while bufferId is 0, then points
 * both attributes into that one buffer and issues one draw call per ring.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.model.Feature;
import com.midaza.gl.layer.GlResource;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.GeometryUtils;
import com.vividsolutions.jts.geom.Coordinate;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws one feature's outline as a closed GL line loop per ring from a single vertex buffer. The
 * vertices are built on the task dispatcher and uploaded on the GL thread.
 */
public class LineBatch extends OneShotLayer {
    /**
     * Name of the GL vertex buffer; 0 means nothing is uploaded yet, which onDraw treats as not
     * ready.
     */
    private int bufferId;
    private Feature feature;
    private int vertexCount = 0;
    /**
     * Vertex count of each ring in buffer order. It stays empty until the GL-thread task replaces
     * it, so a draw before that issues no calls.
     */
    private int[] ringCounts = new int[0];
    private float red;
    private float blue;
    private float green;
    private float alpha;

    public LineBatch(com.midaza.gl.layer2.AreaLineLayer owner, com.midaza.gl.layer2.AreaLineLayer.StyleKey style, Feature feature) {
        super(owner, style);
        this.feature = feature;
        red = ColorUtils.redComponent(style.colorKey);
        green = ColorUtils.greenComponent(style.colorKey);
        blue = ColorUtils.blueComponent(style.colorKey);
        alpha = ColorUtils.alphaComponent(style.colorKey);
    }

    /**
     * Runs on the GL thread from the builder's task. The byte size is floats times 4: 10 vertices
     * give 80 floats, 320 bytes. The buffer is unbound again afterwards.
     */
    private void uploadVertices(float[] vertexData) {
        FloatBuffer buffer = toFloatBuffer(vertexData);
        bufferId = createBuffer();
        bindVertexBuffer(bufferId);
        uploadBufferData(vertexData.length * Float.BYTES, buffer);
        bindVertexBuffer(0);
        buffer.clear();
    }

    @Override
    protected void onDraw(GLContext gl) {
        if (0 == bufferId) {
            return;
        }

        gl.setLineWidth(layerConfig.lineWidth);
        bindVertexBuffer(bufferId);
        GLES20.glEnableVertexAttribArray(program.positionAttribLocation);
        // Stride is 8 floats, 32 bytes: position reads 4 floats at offset 0 and colour 4 floats at
        // offset 16, matching the builder's layout.
        GLES20.glVertexAttribPointer(program.positionAttribLocation, 4, GLES20.GL_FLOAT, false,
                (Float.BYTES) * 8, 0);
        GLES20.glEnableVertexAttribArray(program.colorAttribLocation);
        GLES20.glVertexAttribPointer(program.colorAttribLocation, 4, GLES20.GL_FLOAT, false,
                (Float.BYTES) * 8,
                (Float.BYTES) * 4);

        // Unbinding here does not detach the attributes, since each glVertexAttribPointer call
        // records the buffer bound at that moment.
        bindVertexBuffer(0);
        // Rings are packed back to back, so each loop starts where the last ended: counts {4, 3}
        // draw vertices 0 to 3, then 4 to 6.
        int first = 0;
        for (int count : ringCounts) {
            GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, first, count);
            first += count;
        }
    }

    @Override
    protected void onInit() {
        // A weak reference lets the batch be collected before the task runs; the builder then
        // returns without work.
        owner.getContext().getTaskDispatcher().submit(new LineBuilder(), new WeakReference<>(this));
    }

    @Override
    public void release() {
        super.release();
        deleteBuffer(bufferId);
    }

    private static class LineBuilder extends GlResource.WeakRefProvider<LineBatch> {

        @Override
        public void execute(final WeakReference<LineBatch> param) {
            if (null == param || null == param.get()) {
                return;
            }

            final LineBatch batch = param.get();
            List<Coordinate[]> rings = new ArrayList<>();
            // The last coordinate of each ring is dropped because its loop closes itself. A ring
            // of 5 coordinates whose last repeats the first gives 4 vertices.
            batch.vertexCount = GeometryUtils.collectCoordinates(batch.feature.getGeometry(), rings, false);
            final int[] ringCounts = new int[rings.size()];
            final float[] vertexData = new float[batch.vertexCount * 8];
            int vertexPtr = 0;
            GLContext context = batch.owner.getContext();
            for (int r = 0; r < rings.size(); r++) {
                ringCounts[r] = rings.get(r).length - 1;
                for (int i = 0; i < ringCounts[r]; ++i) {
                    Coordinate coordinate = rings.get(r)[i];

                    // Positions become view units: the context translation is subtracted and the
                    // result divided by getSkewAngle, so x 105 with translateX 100 and a value of
                    // 2 gives 2.5.
                    vertexData[vertexPtr++] = (float) ((coordinate.x - context.getTranslateX()) / context.getSkewAngle());
                    vertexData[vertexPtr++] = (float) ((coordinate.y - context.getTranslateY()) / context.getSkewAngle());
                    // z carries the layer elevation, and w is fixed at 1.
                    vertexData[vertexPtr++] = batch.elevation;
                    vertexData[vertexPtr++] = 1f;

                    vertexData[vertexPtr++] = batch.red;
                    vertexData[vertexPtr++] = batch.green;
                    vertexData[vertexPtr++] = batch.blue;
                    vertexData[vertexPtr++] = batch.alpha;
                }
            }

            context.runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    batch.uploadVertices(vertexData);
                    batch.ringCounts = ringCounts;
                    // The state moves from 0 to 1 only if it is still 0, and only after the buffer
                    // and ring counts are in place; refresh then asks for a new frame.
                    batch.state.compareAndSet(0, 1);
                    batch.owner.getContext().refresh();
                }
            });
        }
    }
}
