/*
 * Holds simple line and circle shapes keyed by caller-chosen integer ids and draws each as a line
 * strip in one flat colour. Shapes are converted to view coordinates once, when added, and stored
 * as LineItem objects. They are drawn in insertion order with depth testing off. Removal goes by
 * id, and every removed item gets an onRemove call first.
 */
package com.midaza.gl.layer2;

import android.opengl.GLES20;
import android.support.annotation.ColorInt;

import com.midaza.gl.GLContext;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.layer.GlResource;
import com.midaza.gl.shader.ColorShader;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.GeometryUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * simple geometry layer.
 */
public class GeometryLayer extends BaseLayer {
    /**
     * Insertion order is draw order. Ids need not be unique, and removeById drops every item that
     * carries the id.
     */
    private List<GeometryItem> items = new ArrayList<>();
    private ColorShader program;

    public GeometryLayer(GLContext context) {
        super(context, "GeometryLayer");
        // The fragment shader uses one uniform colour per draw with its alpha scaled by u_Opacity,
        // so each item sets its colour and opacity right before drawing.
        program = new ColorShader("uniform mat4 viewMatrix;\n" +
                "uniform mat4 projectionMatrix;\n" +
                "uniform mat4 modelMatrix;\n" +
                "attribute vec4 a_Position;\n" +
                "void main()\n" +
                "{\n" +
                "    mat4 mvpMatrix = projectionMatrix*viewMatrix*modelMatrix;\n" +
                "    gl_Position = mvpMatrix*a_Position;\n" +
                "}", "precision mediump float;\n" +
                "uniform float u_Opacity;\n" +
                "uniform vec4 u_Color;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_FragColor = vec4(u_Color.x,u_Color.y,u_Color.z,u_Color.w*u_Opacity);\n" +
                "}");
    }

    @Override
    protected void drawContent(GLContext context) {
        // Depth testing is off, so these lines draw over whatever is already in the frame.
        context.disableDepthTest();
        program.useProgram();
        // The context's identity matrix serves as the model matrix, matching the view-space vertices
        // built in LineItem.
        program.setMatrices(context.getProjectionMatrix(), context.getCamera().getViewMatrix(), context.getIdentityMatrix());
        for (GeometryItem item : items) {
            item.draw(context);
        }
    }

    /**
     * @param id     line object id
     * @param coords Coordinate list
     * @param width  width of line
     * @param color  line color
     */
    public void addLine(int id, Coordinate[] coords, float width, @ColorInt int color) {
        // The coordinates are converted to view space inside the LineItem constructor and stored,
        // so the item's vertices are fixed from this point on.
        items.add(new LineItem(coords, color, width, this, id));
    }

    /**
     * @param id     circle  object id
     * @param center center of circle
     * @param radius radius of circle.
     * @param width  width of border.
     * @param color  color value.
     */
    public void addCircle(int id, Coordinate center, double radius, float width, @ColorInt int color) {
        // The circle outline comes from GeometryUtils.circleCoordinates, called with 64, and is
        // stored as an ordinary line item. It is drawn and removed like any other line.
        com.vividsolutions.jts.geom.Coordinate[] coords = GeometryUtils.circleCoordinates(64, center.x, center.y, radius);
        items.add(new LineItem(coords, color, width, this, id));
    }


    /**
     * remove object by id
     *
     * @param id
     * @return
     */
    public boolean removeById(int id) {
        Iterator<GeometryItem> it = items.iterator();
        boolean removed = false;
        while (it.hasNext()) {
            GeometryItem item = it.next();
            if (item.id == id) {
                // onRemove runs before the iterator removes the item. Removing through the
                // iterator avoids a ConcurrentModificationException during the scan.
                item.onRemove();
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * clear all of items.
     *
     * @return
     */
    public boolean removeAll() {
        Iterator<GeometryItem> it = items.iterator();
        boolean removed = false;
        // Stays false only when the list was already empty.
        while (it.hasNext()) {
            GeometryItem item = it.next();
            item.onRemove();
            it.remove();
            removed = true;
        }
        return removed;
    }

    @Override
    public void release() {
        super.release();
        program.release();
    }

    private static class LineItem extends GeometryItem {
        private VertexBuffer vertexBuffer;
        private final float width;

        public LineItem(com.vividsolutions.jts.geom.Coordinate[] coordinates, @ColorInt int color, float width, GeometryLayer layer, int id) {
            super(layer, id, color);
            this.width = width;
            final int len = coordinates.length;
            // Two floats per vertex, x then y, so 3 coordinates fill a 6-float array, and the
            // buffer is told the vertex count len.
            float[] array = new float[len * 2];
            int i = 0;
            for (com.vividsolutions.jts.geom.Coordinate coord : coordinates) {
                array[i++] = (float) layer.context.toViewX(coord.x);
                array[i++] = (float) layer.context.toViewY(coord.y);
            }
            vertexBuffer = new VertexBuffer(array, len, null);
            // Opacity comes from the colour's alpha component and is sent with setOpacity on each
            // draw, next to the full colour.
            opacity = ColorUtils.alphaComponent(color);
        }

        /**
         * Same steps as the JTS constructor, but reading the engine's own Coordinate type.
         */
        public LineItem(Coordinate[] coords, @ColorInt int color, float width, GeometryLayer layer, int id) {
            super(layer, id, color);
            this.width = width;
            final int len = coords.length;
            float[] array = new float[len * 2];
            int i = 0;
            for (Coordinate coord : coords) {
                array[i++] = (float) layer.context.toViewX(coord.x);
                array[i++] = (float) layer.context.toViewY(coord.y);
            }
            vertexBuffer = new VertexBuffer(array, len, null);
            opacity = ColorUtils.alphaComponent(color);
        }

        @Override
        public void draw(GLContext context) {
            // Two components per vertex are bound to the position attribute. Under OpenGL's
            // defaults the shader's vec4 a_Position receives z = 0 and w = 1.
            vertexBuffer.bindAttribute(0, layer.program.positionAttribLocation, 2, 0);
            layer.program.setColor(color);
            layer.program.setOpacity(opacity);
            context.setLineWidth(width);
            // GL_LINE_STRIP joins consecutive vertices, so n coordinates draw n − 1 segments. A
            // closed outline needs its first point repeated at the end.
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertexBuffer.getVertexCount());
        }
    }

    private static abstract class GeometryItem extends GlResource {
        protected int id;
        protected GeometryLayer layer;
        protected int color;

        public GeometryItem(GeometryLayer layer, int id, @ColorInt int color) {
            this.id = id;
            this.layer = layer;
            this.color = color;
        }

        /**
         * Empty hook called just before an item leaves the layer. LineItem does not override it.
         */
        public void onRemove() {

        }
    }
}
