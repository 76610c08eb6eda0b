/*
 * Draws road-network features as coloured dots and line strips in one GL pass, and lets callers
 * pick or recolour them. addFeature wraps each feature in an Item, which converts its coordinates
 * to view space and uploads them into its own vertex buffer. The list keeps lines ahead of points.
 * drawContent binds the shared shader and matrices once. Each Item then binds its buffer, points
 * the position and colour attributes at it and issues its draw call, and drawMode sets that kind's
 * uniforms first. Items hold GL buffers, so clearItems or release must run to free them.
 */
package com.midaza.gl.layer2;

import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.layer.GlResource;
import com.midaza.gl.model.Feature;
import com.midaza.gl.render.vertex.Vertex;
import com.midaza.gl.render.vertex.VertexBatch;
import com.midaza.gl.shader.PointShader;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.Logger;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoadNetLayer extends BaseLayer {

    /**
     * Re-sorted by sortItems after every add, so all line items sit ahead of all point items;
     * pickPoint and pickLine depend on that order.
     */
    private List<Item> items = new ArrayList<>();
    /**
     * One shader serves both kinds: u_IsPoint switches the fragment stage between round dots and
     * plain line colour, and u_PointSize sets the dot size.
     */
    private PointShader program;

    public RoadNetLayer(GLContext context) {
        super(context, "RoadNetLayer");

        // The vertex stage passes the per-vertex colour through. For points, the fragment stage
        // discards any fragment whose gl_PointCoord lies more than 0.5 from the centre, which
        // trims the square point sprite to a disc.
        program = new PointShader(
                "" +
                        "uniform mat4 viewMatrix;\n" +
                        "uniform mat4 projectionMatrix;\n" +
                        "uniform mat4 modelMatrix;\n" +
                        "\n" +
                        "uniform float u_PointSize;\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec4 a_Color;\n" +
                        "\n" +
                        "varying vec4 v_Color;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    v_Color = a_Color;\n" +
                        "    gl_PointSize = u_PointSize;\n" +
                        "    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n" +
                        "}",
                "" +
                        "precision mediump float;\n" +
                        "uniform bool u_IsPoint;\n" +
                        "varying vec4 v_Color;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    if(u_IsPoint){\n" +
                        "        if (length(gl_PointCoord - vec2(0.5)) > 0.5){\n" +
                        "            discard;\n" +
                        "        }else{\n" +
                        "            gl_FragColor = v_Color;\n" +
                        "        }\n" +
                        "    }else{\n" +
                        "        gl_FragColor = v_Color;\n" +
                        "    }\n" +
                        "}");
    }


    @Override
    protected void drawContent(GLContext context) {
        if (items.size() == 0)
            return;

        // With depth testing off, items draw in list order, so points, which come last, are
        // painted over lines.
        context.disableDepthTest();

        program.useProgram();
        // The model matrix is identity because Item vertices are already converted to view
        // coordinates by toViewX and toViewY when built.
        program.setMatrices(context.getProjectionMatrix(), context.getCamera().getViewMatrix(), context.getIdentityMatrix());
        for (Item item : items) {
            item.draw(context);

        }
        // Unbinds the program so the next layer starts with no program bound.
        GLES20.glUseProgram(0);
    }

    public void addFeature(Feature feature, int color, float radius) {
        if (feature == null || feature.getGeometry() == null) {
            return;
        }
        // Any geometry that is not a Point becomes a LineItem; if it is not a MultiLineString
        // either, the item gets no buffer and draw skips it.
        Item item;
        if (feature.getGeometry() instanceof Point) {
            item = new PointItem(this, feature, color, radius);
        } else {
            item = new LineItem(this, feature, color);
        }
        items.add(item);
        // The whole list is sorted again on every add, so adding n features runs n sorts.
        sortItems();
    }


    private void sortItems() {
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                return compareItems(o1, o2);
            }

            // Lines sort ahead of points. Items of one kind compare equal, so the stable sort
            // keeps them in the order they were added.
            int compareItems(Item left, Item right) {
                if ((left instanceof PointItem) == (right instanceof PointItem))
                    return 0;

                // render line first 先渲染线
                if (left instanceof PointItem) {
                    return 1;
                } else
                    return -1;
            }
        });
    }

    /**
     * 拾取点要素
     *
     * @param p                   点击位置
     * @param approximatelyRadius 允许误差
     */
    public Item pickPoint(Point p, double approximatelyRadius) {
        // Walks from the end because points sit after lines. The first item met that is not a
        // point means only lines remain, so the search ends with null. Among points, the last one
        // added within approximatelyRadius of p wins.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Point itemGeo = item.feature.getGeometry() instanceof Point ? (Point) item.feature.getGeometry() : null;
            if (itemGeo == null)
                return null;
            if (item.feature.getGeometry().distance(p) <= approximatelyRadius) {
                return item;
            }
        }

        return null;
    }

    /***
     * 拾取线要素
     *
     * @param p 点击位置
     * @param approximatelyTouchLength 允许误差
     */
    public Item pickLine(Point p, double approximatelyTouchLength) {
        // Walks from the front, where lines sit. The first item whose geometry is not a
        // MultiLineString ends the search with null, so points are never tested. The
        // earliest-added line within approximatelyTouchLength of p, by JTS distance, wins.
        for (Item item : items) {
            Geometry itemGeo = item.feature.getGeometry() instanceof MultiLineString ? item.feature.getGeometry() : null;
            if (itemGeo == null) {
                return null;
            }
            if (item.feature.getGeometry().distance(p) <= approximatelyTouchLength) {
                return item;
            }
        }
        return null;
    }


    /**
     * Each item frees its GL vertex buffer before the list is emptied.
     */
    public void clearItems() {
        for (Item item : items) {
            item.release();
        }
        items.clear();
    }

    @Override
    public void release() {
        super.release();
        Logger.logInfo("RoadNetLayer onRemoved!");
        program.release();
        clearItems();
    }

    @Override
    public int getDrawMode() {
        return 7;
    }

    /**
     * Recolours every item whose property under key matches by reference or equals, including a
     * stored null when value is null. Returns true if at least one item matched, even when its
     * colour was already set.
     */
    public boolean updateColor(String key, Object value, int color) {
        boolean result = false;
        for (Item i : items) {
            Feature f = i.getFeature();
            if (f == null || !f.getProperties().containsKey(key)) {
                continue;
            }
            Object prop = f.getProperties().get(key);
            if (prop == value) {
                i.setColor(color);
                result = true;
            } else if (prop != null && value != null && prop.equals(value)) {
                i.setColor(color);
                result = true;
            }
        }
        return result;
    }

    /**
     * Single-vertex item drawn as one GL point, sized by the radius given to addFeature.
     */
    private static class PointItem extends Item {

        private float size = (float) 1.0;

        public PointItem(RoadNetLayer layer, Feature feature, int color, float radius) {
            super(layer, feature, color);

            // The size is stored before the geometry check, so an item that gets no buffer still
            // keeps its radius.
            this.size = radius;
            if (feature == null || feature.getGeometry() == null || !(feature.getGeometry() instanceof Point)) {
                return;
            }

            GLContext context = layer.getContext();
            Point p = (Point) feature.getGeometry();
            Coordinate c = p.getCoordinate();
            VertexBatch buffer = new VertexBatch();

            // ColorUtils splits the colour int into four components. Item.draw reads each vertex
            // as position at offset 0 and colour four floats in, with a stride of eight floats.
            buffer.add(
                    new Vertex()
                            .setPosition((float) context.toViewX(c.x), (float) context.toViewY(c.y), 0f)
                            .setColor(
                                    ColorUtils.redComponent(color),
                                    ColorUtils.greenComponent(color),
                                    ColorUtils.blueComponent(color),
                                    ColorUtils.alphaComponent(color)
                            ));
            setBuffer(buffer);

        }

        @Override
        protected int drawMode() {
            // Uniforms are set here because drawArrays calls drawMode just before glDrawArrays.
            // Each point therefore sets its own size and switches the shader to disc mode.
            layer.program.setPointSize(size);
            layer.program.setPoint(true);

            return GLES20.GL_POINTS;
        }

        @Override
        protected int vertexCount() {
            return 1;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PointItem)) return false;

            PointItem pointItem = (PointItem) o;
            return Float.compare(pointItem.size, size) == 0;
        }

        @Override
        public int hashCode() {
            return (size != +0.0f ? Float.floatToIntBits(size) : 0);
        }
    }

    /**
     * Stores every component of a MultiLineString in one buffer and draws each component as a
     * separate strip.
     */
    private static class LineItem extends Item {

        /**
         * Total vertices across all components; while the buffer is built it also gives the next
         * vertex its name.
         */
        private int pointCount = 0;
        /**
         * Vertex count per component, in buffer order. It stays empty if the geometry is not a
         * MultiLineString or building throws, and then drawArrays issues no draw call.
         */
        private int[] partCounts = new int[0];

        public LineItem(RoadNetLayer layer, Feature feature, int color) {
            super(layer, feature, color);

            if (feature == null || feature.getGeometry() == null || !(feature.getGeometry() instanceof MultiLineString)) {
                return;
            }

            // An exception before setBuffer leaves partCounts empty and no buffer made, so the
            // item stays in the list but never draws.
            try {
                GLContext context = layer.getContext();
                MultiLineString mp = (MultiLineString) feature.getGeometry();
                VertexBatch buffer = new VertexBatch();
                int[] counts = new int[mp.getNumGeometries()];
                for (int i = 0; i < mp.getNumGeometries(); i++) {
                    Geometry g = mp.getGeometryN(i);
                    // Every coordinate of every component goes into one buffer, each component
                    // drawn as a strip of its own. Named by its place, a point that comes again is
                    // kept, not merged, so pointCount is the number of vertices in the buffer.
                    for (Coordinate c : g.getCoordinates()) {
                        Vertex vertex = new Vertex()
                                .setPosition((float) context.toViewX(c.x), (float) context.toViewY(c.y), 0f)
                                .setColor(
                                        ColorUtils.redComponent(color),
                                        ColorUtils.greenComponent(color),
                                        ColorUtils.blueComponent(color),
                                        ColorUtils.alphaComponent(color)
                                );
                        vertex.name = String.valueOf(pointCount);
                        buffer.add(vertex);
                        pointCount++;
                        counts[i]++;
                    }
                }
                // Counts are assigned only after every component is in the buffer, so drawArrays
                // never sees a partial set.
                partCounts = counts;
                setBuffer(buffer);
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        protected int drawMode() {
            // Line width is set on the shared context for each item, just before its strips draw.
            layer.getContext().setLineWidth(8.f);
            layer.program.setPoint(false);

            return GLES20.GL_LINE_STRIP;
        }

        @Override
        protected int vertexCount() {
            return pointCount;
        }

        @Override
        protected void drawArrays() {
            // Example: counts [3, 2] draw vertices 0–2 as one strip and 3–4 as another. A single
            // strip over all five would join the end of the first part to the start of the second.
            int mode = drawMode();
            int first = 0;
            for (int count : partCounts) {
                GLES20.glDrawArrays(mode, first, count);
                first += count;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LineItem)) return false;

            LineItem lineItem = (LineItem) o;
            return pointCount == lineItem.pointCount;
        }

        @Override
        public int hashCode() {
            return pointCount;
        }
    }

    /**
     * Owns one GL vertex buffer built from a VertexBatch. Subclasses supply the primitive and
     * vertex count, while draw binds the attributes they share.
     */
    public abstract static class Item extends GlResource {

        protected RoadNetLayer layer;
        protected Feature feature;
        protected int color;

        /**
         * -1 means no buffer was created, which happens when a subclass constructor returns before
         * setBuffer; draw then does nothing.
         */
        protected int handle = -1;

        /**
         * Kept after upload so setColor can rewrite the colours and upload the array again.
         */
        private VertexBatch buffer;

        public Item(RoadNetLayer layer, Feature feature, int color) {
            this.layer = layer;
            this.feature = feature;
            this.color = color;
        }

        @Override
        public final void draw(GLContext context) {
            if (handle == -1)
                return;

            bindVertexBuffer(handle);

            int location = layer.program.positionAttribLocation;
            GLES20.glEnableVertexAttribArray(location);
            // Interleaved layout: each vertex is 8 floats (32 bytes), with position in floats 0–3
            // and colour in floats 4–7, at byte offset 16.
            GLES20.glVertexAttribPointer(location, 4, GLES20.GL_FLOAT, false, 8 * Float.BYTES, Float.BYTES * 0);

            int colorLocation = layer.program.colorAttribLocation;
            GLES20.glEnableVertexAttribArray(colorLocation);
            GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_FLOAT, false, 8 * Float.BYTES, Float.BYTES * 4);

            drawArrays();
            // Unbinds so later GL calls do not read this item's buffer.
            bindVertexBuffer(0);

        }

        protected final void setBuffer(VertexBatch buffer) {
            this.buffer = buffer;
            if (buffer != null) {
                // Creates the GL buffer and uploads the position and colour floats once; setColor
                // later reuses this handle.
                handle = createBuffer();
                setVertexData(handle, buffer.toFloatArrayWithColor());
            }
        }

        @Override
        public void release() {
            super.release();
            // Frees the vertex buffer made in setBuffer.
            deleteBuffer(handle);
        }

        protected void drawArrays() {
            GLES20.glDrawArrays(drawMode(), 0, vertexCount());
        }

        protected abstract int drawMode();

        protected abstract int vertexCount();

        public void setColor(int color) {
            Logger.logInfo("updateColor !!!");
            // Skips the re-upload when there is no buffer or the colour is unchanged; updateColor
            // still counts such an item as a match.
            if (buffer != null && this.color != color) {
                buffer.setColor(color);
                this.color = color;
                updateVertexData(handle, buffer.toFloatArrayWithColor());
            }
        }

        public Feature getFeature() {
            return feature;
        }
    }
}
