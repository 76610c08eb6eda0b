/*
 * Builds and draws filled polygons for one polygon style, optionally extruded to the style height
 * with side walls, and lets callers recolour features by id after the build. initAsync submits a
 * StrokeBuilder with a weak reference and the owner's load latch. The builder triangulates each
 * feature into a flat top at the layer height. When the height is positive, it adds two triangles
 * per ring edge from ground to top for features that PolygonBatch.buildsWalls accepts. It then
 * calls upload on the GL thread and sets state to 1. Every vertex carries its feature id, so the
 * colour setters rewrite matching vertices in the kept VertexBatch and push the whole colour
 * array. Ids are remembered so resetColors can restore the owner's fill colour. The setters do
 * nothing until state is 1.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;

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
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class StrokeLayer extends BufferLayer {
    /**
     * Its fillColor gives the initial vertex colour, and its height gives both the priority and
     * the extrusion height.
     */
    private final StyleData.PolygonStyleData styleRule;
    private List<Feature> features;
    /**
     * Used as a set; values are always null. Holds ids whose colour was changed, so resetColors
     * can recolour them.
     */
    private HashMap<String, String> recoloredIds = new HashMap<>();

    StrokeLayer(FeatureLayer owner, StyleData.PolygonStyleData styleRule, List<Feature> features) {
        super(owner);

        this.features = features;
        this.styleRule = styleRule;
    }

    public boolean hasFeature(String featureName) {
        return null != findFeature(featureName);
    }

    /**
     * Linear scan that returns the first feature whose id matches, or null if none does.
     */
    public Feature findFeature(String featureName) {
        for (Feature feature : features) {
            if (StringUtils.isSameString(feature.getId(), featureName)) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Reapplies the colour from getFillColor to one recoloured feature. Returns false before
     * the build completes, for ids not recoloured or not found, or if the lookup throws.
     */
    public boolean resetFeatureColor(String name) {
        if (state.get() != 1) {
            return false;
        }

        if (!recoloredIds.containsKey(name)) {
            return false;
        }

        Feature feature = findFeature(name);
        if (null == feature) {
            return false;
        }
        try {
            int color = owner.getFillColor(feature);
            setColor(name, color);
            recoloredIds.remove(name);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The id is recorded as recoloured whether or not setColorByName matched any vertex, and the
     * colour array is uploaded either way.
     */
    public void setColor(String featureName, int color) {
        if (state.get() != 1) {
            return;
        }

        float red = ColorUtils.redComponent(color);
        float green = ColorUtils.greenComponent(color);
        float blue = ColorUtils.blueComponent(color);
        float alpha = ColorUtils.alphaComponent(color);
        geometry.setColorByName(featureName, red, green, blue, alpha);
        uploadColors(geometry.getColors());
        recoloredIds.put(featureName, null);
    }

    /**
     * Applies one colour to many ids and uploads once, only if at least one id matched a vertex.
     * Ids that match nothing are not recorded. Returns whether anything changed.
     */
    public boolean setColorForIds(int colorKey, String[] names) {
        if (state.get() != 1) {
            return false;
        }
        boolean colored = false;

        float red = ColorUtils.redComponent(colorKey);
        float green = ColorUtils.greenComponent(colorKey);
        float blue = ColorUtils.blueComponent(colorKey);
        float alpha = ColorUtils.alphaComponent(colorKey);
        for (String name : names) {
            boolean succeed = geometry.setColorByName(name, red, green, blue, alpha);
            if (succeed) {
                recoloredIds.put(name, null);
                colored = succeed;
            }
        }

        if (colored) {
            uploadColors(geometry.getColors());
        }
        return colored;
    }

    /**
     * Same rule as setColorForIds, but each id gets its own colour from the map. One upload covers
     * all matches.
     */
    public boolean setColorsById(HashMap<String, Integer> colorsById) {
        if (state.get() != 1) {
            return false;
        }

        boolean colored = false;
        for (HashMap.Entry<String, Integer> pair : colorsById.entrySet()) {
            String name = pair.getKey();
            float red = ColorUtils.redComponent(pair.getValue());
            float green = ColorUtils.greenComponent(pair.getValue());
            float blue = ColorUtils.blueComponent(pair.getValue());
            float alpha = ColorUtils.alphaComponent(pair.getValue());
            boolean succeed = geometry.setColorByName(name, red, green, blue, alpha);
            if (succeed) {
                colored = true;
                recoloredIds.put(name, null);
            }
        }

        if (colored) {
            uploadColors(geometry.getColors());
        }
        return colored;
    }

    /**
     * Reuses the buffer and GL storage sized by upload, so colors must be no longer than the
     * original colour array, at 4 floats per vertex. It issues GL calls, so it needs the GL
     * thread.
     */
    private void uploadColors(float[] colors) {
        attributeBuffer.position(0);
        attributeBuffer.put(colors).position(0);
        attributeBuffer.position(0);
        attributeBuffer.put(colors).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attributeVbo);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, colors.length * 4, attributeBuffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Resets position and limit so the next call starts from a full buffer.
        attributeBuffer.clear();
    }

    @Override
    protected void initAsync(CountDownLatch latch) {
        // The weak reference lets a dropped layer be collected before the task runs; the builder
        // then returns early.
        owner.getContext().getTaskDispatcher().submit(new StrokeBuilder(), new WeakReference(this),latch);
    }

    @Override
    protected boolean isCulled(GLContext gl) {
        // Never culled, so once state is 1, draw only skips for zero opacity or missing buffers.
        return false;
    }

    @Override
    public double getPriority() {
        // The style height in view units, for example height 12 with skew angle 4 gives 3.0.
        // SORT_BY_PRIORITY orders layers low to high by this value, and the builder also uses it
        // as the extrusion height.
        return styleRule.height / owner.getContext().getSkewAngle();
    }

    /**
     * Gives every recoloured feature its getFillColor colour again, then empties the set. Ids no
     * longer found are dropped.
     */
    public void resetColors() {
        // With nothing recoloured there is nothing to restore, so the upload is skipped.
        if (recoloredIds.size() == 0) {
            return;
        }

        // Ids whose feature is gone, or whose getFillColor throws, keep their current colour but
        // are still cleared from the set below.
        for (String featId : recoloredIds.keySet()) {
            Feature feature = findFeature(featId);

            if (null == feature) {
                continue;
            }
            try {
                int color = owner.getFillColor(feature);
                float red = ColorUtils.redComponent(color);
                float green = ColorUtils.greenComponent(color);
                float blue = ColorUtils.blueComponent(color);
                float alpha = ColorUtils.alphaComponent(color);
                geometry.setColorByName(featId, red, green, blue, alpha);
            } catch (Exception ignored) {
            }
        }
        recoloredIds.clear();
        // recoloredIds is only filled once state is 1, so geometry is set whenever this line is
        // reached.
        uploadColors(geometry.getColors());
    }

    private static class StrokeBuilder extends GlResource.WeakRefProvider<StrokeLayer> {

        /**
         * Fills trianglesById for every feature with geometry, and ringsById for those that get
         * walls. Returns {triangle count, wall index count}. A feature whose triangulation throws
         * is left out; if ring gathering throws instead, its triangles stay but no rings are
         * stored.
         */
        private int[] collectGeometry(StrokeLayer layer, HashMap<String, List<DelaunayTriangle>> trianglesById,
                                      HashMap<String, List<Coordinate[]>> ringsById, boolean buildOutline) {
            int triangleCount = 0;
            int indicesCount = 0;
            for (Feature feature : layer.features) {
                String name = feature.getId();
                Geometry geometry = feature.getGeometry();
                if (null == geometry) {
                    continue;
                }

                try {
                    List<DelaunayTriangle> triangles = GeometryConverter.toTriangles(geometry);
                    trianglesById.put(name, triangles);
                    triangleCount += triangles.size();

                    if (buildOutline && PolygonBatch.buildsWalls(feature)) {
                        // One array per ring, so no wall joins the outer ring to a hole.
                        List<Coordinate[]> rings = new ArrayList<>();
                        GeometryUtils.gatherCoordinates(geometry, rings);
                        for (Coordinate[] coordinates : rings) {
                            // A closed ring of n coordinates has n-1 edges, and each edge takes 6
                            // indices. For example, a square stored as 5 coordinates needs 4 × 6 =
                            // 24 indices.
                            indicesCount += (coordinates.length - 1) * 2 * 3;
                        }
                        ringsById.put(name, rings);
                    }
                } catch (Exception ignored) {
                }
            }
            return new int[]{triangleCount, indicesCount};
        }

        @Override
        public void provide(WeakReference<StrokeLayer> weakRef) {
            if (null == weakRef || null == weakRef.get()) {
                return;
            }

            final StrokeLayer layer = weakRef.get();

            final GLContext gl = layer.owner.getContext();
            float height = (float) layer.getPriority();
            // Walls are only built for a positive height; a flat layer draws only the top surface.
            boolean buildOutline = height > 0;
            HashMap<String, List<DelaunayTriangle>> trianglesById = new HashMap<>();
            HashMap<String, List<Coordinate[]>> ringsById = new HashMap<>();

            int[] cnts = collectGeometry(layer, trianglesById, ringsById, buildOutline);

            int triangleCount = cnts[0];
            int indicesCount = cnts[1];

            final VertexBatch vertices = new VertexBatch();
            // Three indices per top triangle plus the wall indices. For example, 10 triangles and
            // one 5-coordinate ring give 30 + 24 = 54.
            final int arraySize = triangleCount * 3 + indicesCount;
            final short[] indices = new short[arraySize];
            int ind = 0;

            float red = ColorUtils.redComponent(layer.styleRule.fillColor);
            float green = ColorUtils.greenComponent(layer.styleRule.fillColor);
            float blue = ColorUtils.blueComponent(layer.styleRule.fillColor);
            float alpha = ColorUtils.alphaComponent(layer.styleRule.fillColor);
            for (HashMap.Entry<String, List<DelaunayTriangle>> featResult : trianglesById.entrySet()) {
                String name = featResult.getKey();
                List<DelaunayTriangle> triangles = featResult.getValue();
                for (DelaunayTriangle triangle : triangles) {
                    // Every triangle corner becomes its own vertex with an upward normal (0, 0,
                    // 1), so corners are not shared between triangles.
                    for (TriangulationPoint point : triangle.points) {
                        Vertex vertex = new Vertex();
                        vertex.name = name;
                        vertex.setNormal(0, 0, 1)
                                .setColor(red, green, blue, alpha)
                                .setPosition((float) gl.toViewX(point.getX()),
                                        (float) gl.toViewY(point.getY()), height);
                        indices[ind++] = (short) vertices.add(vertex);
                    }
                }
                if (!buildOutline) {
                    continue;
                }
                // With a factor of 1.0, the walls use the fill colour unchanged.
                float darkening = 1.0f;
                float r = red * darkening;
                float g = green * darkening;
                float b = blue * darkening;
                List<Coordinate[]> rings = ringsById.get(name);
                // Triangulated features that do not get walls have no entry in ringsById.
                if (null == rings) {
                    continue;
                }
                for (Coordinate[] coordinates : rings) {
                    // Each outline edge becomes a wall quad made of two triangles
                    for (int i = 0; i < coordinates.length - 1; i++) {
                        Coordinate c1 = gl.toView(coordinates[i]).toJTSCoordinate();
                        Coordinate c2 = gl.toView(coordinates[i + 1]).toJTSCoordinate();
                        Vector3 normal;
                        // The normal is the edge direction rotated 90° in the XY plane, (-dy, dx,
                        // 0). For example, an edge from (0, 0) to (2, 0) gives (0, 2, 0), which
                        // normalises to (0, 1, 0).
                        normal = new Vector3((float) (-(c2.y - c1.y)), (float) ((c2.x - c1.x)), 0);
                        normal.normalize();
                        // Bottom (z = 0) and top (z = height) corners at both edge ends. They are
                        // separate vertices so the wall carries its own sideways normal rather
                        // than the top's upward one.
                        Vertex v0 = new Vertex(name, (float) c1.x, (float) c1.y, 0, r, g, b, alpha, normal.getX(), normal.getY(), 0 );
                        Vertex v1 = new Vertex(name, (float) c1.x, (float) c1.y, height, r, g, b, alpha,normal.getX(), normal.getY(), 0);
                        Vertex v2 = new Vertex(name, (float) c2.x, (float) c2.y, 0, r, g, b, alpha,normal.getX(), normal.getY(), 0);
                        Vertex v3 = new Vertex(name, (float) c2.x, (float) c2.y, height, r, g, b, alpha,normal.getX(), normal.getY(), 0);
                        short i0 = (short) vertices.add(v0);
                        short i1 = (short) vertices.add(v1);
                        short i2 = (short) vertices.add(v2);
                        short i3 = (short) vertices.add(v3);
                        // Triangles (i0, i1, i3) and (i0, i3, i2) together cover the quad bottom1,
                        // top1, top2, bottom2.
                        indices[ind++] = i0;
                        indices[ind++] = i1;
                        indices[ind++] = i3;
                        indices[ind++] = i0;
                        indices[ind++] = i3;
                        indices[ind++] = i2;
                    }
                }
            }

            // On the GL thread, the buffers are uploaded with the full arraySize, then state
            // becomes 1, then a redraw is requested so the next frame draws the layer.
            gl.runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    layer.upload(indices, arraySize, vertices);
                    layer.state.compareAndSet(0, 1);
                    gl.refresh();
                }
            });
        }
    }
}
