/*
 * Base model holding the interleaved vertex array, its material library and an axis-aligned
 * bounding box. Subclasses decide how meshes are stored through addMesh, and expandBounds grows
 * the box point by point as vertices are added.
 */
package com.midaza.gl.render.model;

public abstract class Model {

    protected MaterialLibrary materials;
    protected float[] vertexData;
    /**
     * The box object is final and updated in place, so a reference to it sees later expansions.
     */
    protected final BoundBox bounds = new BoundBox();

    /**
     * Each axis widens independently: x sets left/right, y bottom/top, z near/far. Since all
     * fields start at 0, the box always includes the origin; expanding with (2, -1, 5) gives left
     * 0, right 2, bottom -1, top 0, near 0, far 5.
     */
    public void expandBounds(float x, float y, float z) {
        if (x < bounds.left) bounds.left = x;
        if (x > bounds.right) bounds.right = x;
        if (y < bounds.bottom) bounds.bottom = y;
        if (y > bounds.top) bounds.top = y;
        if (z < bounds.near) bounds.near = z;
        if (z > bounds.far) bounds.far = z;
    }

    public MaterialLibrary getMaterials() {
        return materials;
    }

    public void setMaterials(MaterialLibrary materials) {
        this.materials = materials;
    }

    public abstract void addMesh(Mesh mesh);

    public float[] getVertexData() {
        return vertexData;
    }

    public void setVertexData(float[] vertexData) {
        this.vertexData = vertexData;
    }

    public static final class BoundBox {

        public float left;
        public float right;
        public float top;
        public float bottom;
        public float near;
        public float far;

        @Override
        public String toString() {
            return "BoundBox{" +
                    "left=" + left +
                    ", right=" + right +
                    ", top=" + top +
                    ", bottom=" + bottom +
                    ", near=" + near +
                    ", far=" + far +
                    '}';
        }
    }
}
