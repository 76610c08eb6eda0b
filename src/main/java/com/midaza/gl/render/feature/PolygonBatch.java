/*
 * Builds and maintains one feature's extruded mesh. initAsync hands a PolygonBuilder a weak
 * reference and the latch; the builder triangulates the geometry into top-surface vertices, adds
 * two triangles per edge when walls apply and height is above 0, records the centroid and extent
 * used by isCulled, and posts a GL-thread task that uploads the indices and vertices and moves
 * state from 0 to 1. Once in state 1, setColor paints every vertex one colour and marks the batch
 * dirty, and resetColor puts back the geometry's own colours once.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;
import android.support.annotation.ColorInt;

import com.midaza.gl.GLContext;
import com.midaza.gl.geometry.triangulation.GeometryConverter;
import com.midaza.gl.vector.Vector3;
import com.midaza.gl.model.Feature;
import com.midaza.gl.layer.GlResource;
import com.midaza.gl.render.vertex.Vertex;
import com.midaza.gl.render.vertex.VertexBatch;
import com.midaza.gl.layer2.FeatureLayer;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.GeometryUtils;
import com.midaza.gl.util.Logger;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extruded polygon. The fill triangles sit at elevation height, and optional wall quads span from 0
 * to height along every edge.
 */
public class PolygonBatch extends BufferLayer {
    private Feature feature;
    /**
     * Three indices per fill triangle; these come first in the index array, ahead of the wall
     * indices.
     */
    private int triangleVertexCount = 0;
    private float red;
    private float blue;
    private float green;
    private float alpha;
    private final StyleData.PolygonStyleData style;
    private float zOffset;

    private float centroidX;
    private float centroidY;
    private double extent;
    /**
     * Kept in view units, the style height divided by getSkewAngle, to match the x and y of every
     * vertex.
     */
    private float height = 0;
    /**
     * Set by setColor and cleared by resetColor, so each override is undone at most once.
     */
    private AtomicBoolean dirty = new AtomicBoolean(false);

    PolygonBatch(FeatureLayer owner, StyleData.PolygonStyleData style, Feature feature) {
        super(owner);
        this.feature = feature;
        this.style = style;
        height = style.height / owner.getContext().getSkewAngle();
        updateColorComponents();
    }

    private void updateColorComponents() {
        red = ColorUtils.redComponent(style.fillColor);
        green = ColorUtils.greenComponent(style.fillColor);
        blue = ColorUtils.blueComponent(style.fillColor);
        alpha = ColorUtils.alphaComponent(style.fillColor);
    }

    public Feature getFeature() {
        return feature;
    }

    /**
     * Fills the view-space centre, extent and z that isCulled reads. zOffset equals getPriority(),
     * which is height. Until the builder calls this, all of them are 0.
     */
    private void computeCentroid(GLContext context) {
        Point centroid = feature.getGeometry().getCentroid();
        centroidX = (float) (centroid.getX() - context.getTranslateX()) / context.getSkewAngle();
        centroidY = (float) (centroid.getY() - context.getTranslateY()) / context.getSkewAngle();
        zOffset = (float) getPriority();
        // extent is the longest side of the envelope in view units: a 40 by 10 envelope with a
        // skew value of 2 gives 20.
        extent = feature.getGeometry().getEnvelopeInternal().maxExtent() / context.getSkewAngle();
    }

    public void setColor(@ColorInt int newColor) {
        // Before the GL-thread upload sets state to 1 there is no buffer to write into, so the
        // call is ignored.
        if (state.get() != 1) {
            return;
        }
        float r = ColorUtils.redComponent(newColor);
        float g = ColorUtils.greenComponent(newColor);
        float b = ColorUtils.blueComponent(newColor);
        float a = ColorUtils.alphaComponent(newColor);
        // One rgba group per vertex in geometry: 6 vertices give 24 floats, all the same colour.
        float[] colors = new float[geometry.size() * 4];
        int pos = 0;
        for (int i = 0; i < geometry.size(); ++i) {
            colors[pos++] = r;
            colors[pos++] = g;
            colors[pos++] = b;
            colors[pos++] = a;
        }
        uploadColors(colors);
        // Marks the batch dirty, so the next resetColor call overwrites these colours
        // with geometry.getColors().
        dirty.compareAndSet(false, true);
    }

    private void uploadColors(final float[] colorData) {
        attributeBuffer.position(0);
        attributeBuffer.put(colorData).position(0);
        attributeBuffer.position(0);
        attributeBuffer.put(colorData).position(0);
        // The colours replace the first colorData.length * 4 bytes of attributeVbo; the rest of
        // the buffer is untouched. The GL calls mean this must run on the GL thread.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attributeVbo);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, colorData.length * Float.BYTES, attributeBuffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        attributeBuffer.clear();
    }

    public boolean resetColor() {
        // The compare-and-set returns true only for the first call after a setColor, so
        // geometry.getColors() is uploaded once per override and later calls return false.
        if (dirty.compareAndSet(true, false)) {
            uploadColors(geometry.getColors());
            return true;
        }
        return false;
    }

    @Override
    protected void initAsync(CountDownLatch latch) {
        owner.getContext().getTaskDispatcher().submit(new PolygonBuilder(), new WeakReference<>(this), latch);
    }

    @Override
    protected boolean isCulled(GLContext gl) {
        // Culling applies only while the camera distance squared is below 20. At 20 and above, this batch is never culled.
        if (gl.getCameraDistanceSq() < 20) {
            // The centroid at zOffset and the extent feed the camera's view test. The aspect ratio
            // divides as float because the cast binds to the width first: 1080 by 1920 gives
            // 0.5625.
            boolean intersects = gl.getCamera().isInView(new Vector3(centroidX, centroidY, zOffset), extent,
                    gl.getFarPlane(), gl.getNearPlane(), gl.getFieldOfView(),
                    (float) gl.getViewportWidth() / gl.getViewportHeight());
            if (!intersects) {
                return true;
            }
        }
        return false;
    }

    @Override
    public double getPriority() {
        // Also copied into zOffset by computeCentroid, so the culling test centres the batch at
        // its height.
        return height;
    }

    /**
     * Features in these four categories get no wall quads, in a batch of their own or a shared one.
     */
    static boolean buildsWalls(Feature feature) {
        return !(feature.getCategory() == 22001000
                || feature.getCategory() == 22004000
                || feature.getCategory() == 22086000
                || feature.getCategory() == 22082000);
    }

    private static class PolygonBuilder extends GlResource.WeakRefProvider<PolygonBatch> {
        @Override
        public void execute(final WeakReference<PolygonBatch> ref) {
            if (null == ref || null == ref.get()) {
                return;
            }

            final PolygonBatch batch = ref.get();
            GLContext context = batch.owner.getContext();
            Feature feature = batch.feature;
            final Geometry geometry = feature.getGeometry();
            try {
                // Triangulation may throw; the catch below logs the feature id, and the batch then
                // stays in state 0 with nothing uploaded.
                List<DelaunayTriangle> triangles = GeometryConverter.toTriangles(geometry);
                /* Tessellate to generate fill (i.e. the interior triangles) */
                int triangleCount = triangles.size();

                boolean bBuildBorder = buildsWalls(feature);
                int outlineIndexCount = 0;
                // Walls need a category that buildsWalls accepts and a positive height; with
                // height 0 the outline index count stays 0.
                if (bBuildBorder && batch.height > 0f) {
                    int pointCount = GeometryUtils.countPoints(geometry);
                    // Six indices are reserved per point, two triangles of three: a ring of 5
                    // points reserves 30.
                    outlineIndexCount = pointCount * 2/* to triangle segment */ * 3;
                }

                batch.triangleVertexCount = triangleCount * 3;
                // The index array holds the fill indices followed by the wall indices.
                batch.indexCount = batch.triangleVertexCount + outlineIndexCount;
                final short[] indices = new short[batch.indexCount];
                int indexPos = 0;

                final VertexBatch vertexBatch = new VertexBatch();
                for (DelaunayTriangle triangle : triangles) {
                    // Each triangle point becomes its own vertex, and the index that
                    // vertexBatch.add returns is stored in order, giving three indices per
                    // triangle.
                    for (TriangulationPoint point : triangle.points) {
                        Vertex vertex = new Vertex();
                        // Top-surface vertices point straight up and sit at elevation height.
                        vertex.setNormal(0f, 0f, 1f)
                                .setColor(batch.red, batch.green, batch.blue, batch.alpha)
                                .setPosition((float) context.toViewX(point.getX()),
                                        (float) context.toViewY(point.getY()),
                                        batch.height);
                        int vertexIndex = vertexBatch.add(vertex);
                        indices[indexPos++] = (short) vertexIndex;
                    }
                }

                if (bBuildBorder && outlineIndexCount > 0) {
                    final float red = batch.red * 1.0f;
                    final float green = batch.green * 1.0f;
                    final float blue = batch.blue * 1.0f;
                    List<Coordinate[]> fullCoordinates = new ArrayList<>();

                    GeometryUtils.gatherCoordinates(geometry, fullCoordinates);
                    System.out.println(1);
                    for (final Coordinate[] coordinates : fullCoordinates) {
                        // Consecutive coordinates form an edge, so a ring of n coordinates yields
                        // n - 1 wall quads.
                        for (int i = 0; i < coordinates.length - 1; ++i) {
                            // Wall endpoints are in view space, like the fill (toViewX/toViewY).
                            Coordinate a = context.toView(coordinates[i]).toJTSCoordinate();
                            Coordinate b = context.toView(coordinates[i + 1]).toJTSCoordinate();
                            // The edge direction rotated a quarter turn in the plane, (-dy, dx):
                            // from a (0, 0) to b (2, 0) it is (0, 2), normalised to (0, 1). All
                            // four wall vertices use it as their normal.
                            Vector3 ab = new Vector3((float) -(b.y - a.y),
                                    (float) (b.x - a.x), 0);
                            ab.normalize();
                            float u = ab.getX();
                            float v = ab.getY();

                            /* Generate vertices of one line segment. */
                            Vertex v1 = new Vertex((float) a.x, (float) a.y,
                                    0.0f,
                                    red, green, blue,
                                    batch.alpha,
                                    u, v, 0);
                            Vertex v2 = new Vertex((float) a.x, (float) a.y,
                                    /*elevation*/ batch.height,
                                    red, green, blue,
                                    batch.alpha, u, v,
                                    0);
                            Vertex v3 = new Vertex((float) b.x, (float) b.y,
                                    /*elevation*/0.0f,
                                    red, green, blue,
                                    batch.alpha, u, v,
                                    0);
                            Vertex v4 = new Vertex((float) b.x, (float) b.y,
                                    /*elevation*/batch.height,
                                    red, green, blue,
                                    batch.alpha, u, v,
                                    0);

                            /* Append indices of triangle #1 */
                            short i1 = (short) vertexBatch.add(v1);
                            short i2 = (short) vertexBatch.add(v2);
                            short i3 = (short) vertexBatch.add(v3);
                            short i4 = (short) vertexBatch.add(v4);
                            // Triangles v1, v2, v4 and v1, v4, v3 share the diagonal v1 to v4 and
                            // together cover the quad.
                            indices[indexPos++] = i1;
                            indices[indexPos++] = i2;
                            indices[indexPos++] = i4;

                            /* Append indices of triangle #2 */
                            indices[indexPos++] = i1;
                            indices[indexPos++] = i4;
                            indices[indexPos++] = i3;
                        }
                    }
                }
                // Runs before the GL-thread task is posted, so the culling values are set by the
                // time the batch can reach state 1.
                batch.computeCentroid(batch.owner.getContext());
                context.runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        batch.upload(indices, batch.indexCount, vertexBatch);
                        // State 1 is what setColor checks before writing colours.
                        batch.state.compareAndSet(0, 1);
                        batch.owner.getContext().refresh();
                    }
                });
            } catch (Exception e) {
                Logger.logInfo("triangulate error:" + feature.getId());
            }
        }
    }
}
