/*
 * Draws feature outlines as GL_LINES in one style's colour and line width. onInit submits an
 * OutlineBuilder to the owner's task dispatcher with a weak reference to the layer. The builder
 * turns every coordinate run into coloured vertices at the layer's elevation and writes index
 * pairs for the segments between neighbours. It then posts to the GL thread to create the buffers,
 * set state to 1 and request a refresh. onDraw binds the interleaved buffer and draws the lines;
 * release deletes both buffers.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.model.Feature;
import com.midaza.gl.layer.GlResource;
import com.midaza.gl.render.vertex.Vertex;
import com.midaza.gl.render.vertex.VertexBatch;
import com.midaza.gl.layer2.AreaLineLayer;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.GeometryUtils;
import com.vividsolutions.jts.geom.Coordinate;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class OutlineLayer extends OneShotLayer {

    private int indexCount;
    private int vertexVbo;
    private int indexVbo;
    /**
     * Read by the builder off the GL thread while the layer waits in state 0.
     */
    private List<Feature> features;

    public OutlineLayer(AreaLineLayer owner, AreaLineLayer.StyleKey layerConfig, List<Feature> features) {
        super(owner, layerConfig);

        this.features = features;
    }

    @Override
    protected void onDraw(GLContext gl) {
        // Both ids stay 0 until buildBuffers has run on the GL thread.
        if (0 == vertexVbo || 0 == indexVbo) {
            return;
        }
        gl.setLineWidth(layerConfig.lineWidth);
        bindVertexBuffer(vertexVbo);
        GLES20.glEnableVertexAttribArray(program.positionAttribLocation);
        // The stride is 8 floats (32 bytes): position is 4 floats at offset 0 and colour is 4
        // floats at offset 16.
        GLES20.glVertexAttribPointer(program.positionAttribLocation, 4, GLES20.GL_FLOAT, false, 8 * 4, 0);
        GLES20.glEnableVertexAttribArray(program.colorAttribLocation);
        GLES20.glVertexAttribPointer(program.colorAttribLocation, 4, GLES20.GL_FLOAT, false, 8 * 4, 16);
        bindVertexBuffer(0);
        bindIndexBuffer(indexVbo);
        GLES20.glDrawElements(GLES20.GL_LINES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        bindIndexBuffer(0);
    }

    @Override
    public void release() {
        super.release();
        deleteBuffers(new int[]{vertexVbo, indexVbo});
    }

    @Override
    protected void onInit() {
        // The weak reference lets the layer be collected if it is dropped before the task runs; in
        // that case the builder returns without building.
        owner.getContext().getTaskDispatcher().submit(new OutlineBuilder(), new WeakReference(this));
    }

    /**
     * Runs on the GL thread, posted by OutlineBuilder.
     */
    private void buildBuffers(short[] indices, VertexBatch vertices) {
        // toFloatArrayWithColor supplies the 8-float per-vertex layout that onDraw reads.
        float[] floats = vertices.toFloatArrayWithColor();
        indexCount = indices.length;

        vertexVbo = createBuffer();
        bindVertexBuffer(vertexVbo);
        FloatBuffer vb = toFloatBuffer(floats);
        uploadBufferData(floats.length * Float.SIZE / 8, vb);
        bindVertexBuffer(0);
        vb.clear();

        indexVbo = createBuffer();
        bindVertexBuffer(indexVbo);
        ShortBuffer ib = toShortBuffer(indices);
        uploadBufferData(indices.length * Short.SIZE / 8, ib);
        bindVertexBuffer(0);
        ib.clear();
    }

    private static class OutlineBuilder extends GlResource.WeakRefProvider<OutlineLayer> {
        @Override
        public void provide(WeakReference<OutlineLayer> weakRef) {
            // If the layer is gone, nothing is posted and state stays 0.
            if (null == weakRef || null == weakRef.get()) {
                return;
            }

            final OutlineLayer layer = weakRef.get();

            float red = ColorUtils.redComponent(layer.layerConfig.colorKey);
            float green = ColorUtils.greenComponent(layer.layerConfig.colorKey);
            float blue = ColorUtils.blueComponent(layer.layerConfig.colorKey);
            float alpha = ColorUtils.alphaComponent(layer.layerConfig.colorKey);

            final VertexBatch vertices = new VertexBatch();
            List<Coordinate[]> coordinateSet = new ArrayList<>();
            int segmentCount = 0;
            for (Feature feature : layer.features) {
                List<Coordinate[]> coordinates = new ArrayList<>();
                segmentCount += GeometryUtils.collectCoordinates(feature.getGeometry(), coordinates, false);
                coordinateSet.addAll(coordinates);
            }

            // Holds two indices per counted segment. A run of n points fills 2(n-1) of them; for
            // example, 4 points give 1+2+2+1 = 6 indices, which is 3 lines.
            final short[] outlineIndices = new short[segmentCount * 2];
            int v = 0;
            GLContext gl = layer.owner.getContext();
            for (Coordinate[] coordinates : coordinateSet) {
                for (int i = 0; i < coordinates.length; i++) {

                    // Positions are shifted by the context translation and divided by the skew
                    // angle, the same scale used for elevation. For example, x = 110 with
                    // translate 100 and skew 4 gives 2.5.
                    Vertex vertex = new Vertex().setColor(red, green, blue, alpha)
                            .setPosition((float) (coordinates[i].x - gl.getTranslateX()) / gl.getSkewAngle(),
                                    (float) (coordinates[i].y - gl.getTranslateY()) / gl.getSkewAngle(),
                                    layer.elevation);
                    // The index is cast to short to match the GL_UNSIGNED_SHORT draw, so it only
                    // stays correct while the vertex count fits 16 bits.
                    short index = (short) vertices.add(vertex);
                    // Interior points end one line segment and start the next
                    if (i == 0 || i == coordinates.length - 1) {
                        outlineIndices[v++] = index;
                    } else {
                        outlineIndices[v++] = index;
                        outlineIndices[v++] = index;
                    }
                }
            }

            // The GL calls are posted to the GL thread. Buffers are built before state becomes 1,
            // so the refreshed frame finds non-zero ids.
            gl.runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    layer.buildBuffers(outlineIndices, vertices);
                    layer.state.compareAndSet(0, 1);
                    layer.owner.getContext().refresh();
                }
            });
        }
    }
}
