/*
 * Mutable vertex record holding a position, a fixed homogeneous w of 1, an RGBA colour, texture
 * coordinates, a normal and an optional name. The setters return this for chaining. equals and
 * hashCode cover every field including name, so a vertex can serve as a hash key, as VertexBatch
 * uses it for de-duplication; changing a field of a stored key changes its hash.
 */
package com.midaza.gl.render.vertex;

/**
 * 顶点
 */
public class Vertex {
    /**
     * 顶点位置
     */
    public float x;
    public float y;
    public float z;
    /**
     * 点的齐次坐标(default 1.f)
     */
    public final float w = 1.f;
    /**
     * RGBA
     */
    public float r;
    public float g;
    public float b;
    public float a;
    /**
     * 纹理坐标
     */
    public float u;
    /**
     * No constructor or setter writes u or v, so they stay 0 unless the fields are assigned
     * directly.
     */
    public float v;
    /**
     * 保留属性，法线
     */
    public float nx;
    public float ny;
    public float nz;
    /**
     * 点的名称
     */
    public String name;

    /**
     * Every field stays 0 and name stays null.
     */
    public Vertex() {
    }

    /**
     * Because name takes part in equality, two vertices at the same place with different names are
     * distinct keys.
     */
    public Vertex(String name, float positionX, float positionY, float positionZ, float r, float g,
                  float b, float a, float nx, float ny, float nz) {
        this(positionX, positionY, positionZ, r, g, b, a, nx, ny, nz);
        this.name = name;
    }


    /**
     * Leaves u and v at 0 and name null.
     */
    public Vertex(float positionX, float positionY, float positionZ, float r, float g,
                  float b, float a, float nx, float ny, float nz) {
        this.x = positionX;
        this.y = positionY;
        this.z = positionZ;
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
    }

    public Vertex setPosition(float positionX, float positionY, float positionZ) {
        x = positionX;
        y = positionY;
        z = positionZ;
        return this;
    }

    public Vertex setColor(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        return this;
    }

    public Vertex setNormal(float nx, float ny, float nz) {
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Vertex)) {
            return false;
        }

        Vertex vertex = (Vertex) o;

        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        if (Float.compare(vertex.x, x) != 0) {
            return false;
        }
        if (Float.compare(vertex.y, y) != 0) {
            return false;
        }
        if (Float.compare(vertex.z, z) != 0) {
            return false;
        }
        // w is final and 1 on both sides, so this check always passes.
        if (Float.compare(vertex.w, w) != 0) {
            return false;
        }
        if (Float.compare(vertex.r, r) != 0) {
            return false;
        }
        if (Float.compare(vertex.g, g) != 0) {
            return false;
        }
        if (Float.compare(vertex.b, b) != 0) {
            return false;
        }
        if (Float.compare(vertex.a, a) != 0) {
            return false;
        }
        if (Float.compare(vertex.u, u) != 0) {
            return false;
        }
        if (Float.compare(vertex.v, v) != 0) {
            return false;
        }
        if (Float.compare(vertex.nx, nx) != 0) {
            return false;
        }
        if (Float.compare(vertex.ny, ny) != 0) {
            return false;
        }
        if (Float.compare(vertex.nz, nz) != 0) {
            return false;
        }
        // Names match when both are null or when equals holds.
        return !(name != null ? !name.equals(vertex.name) : vertex.name != null);
    }

    @Override
    public int hashCode() {
        // x != +0.0f is false for both 0.0f and -0.0f, so both hash to 0 even though equals tells
        // them apart; equal vertices still get equal hashes.
        int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + (z != +0.0f ? Float.floatToIntBits(z) : 0);
        result = 31 * result + (w != +0.0f ? Float.floatToIntBits(w) : 0);
        result = 31 * result + (r != +0.0f ? Float.floatToIntBits(r) : 0);
        result = 31 * result + (g != +0.0f ? Float.floatToIntBits(g) : 0);
        result = 31 * result + (b != +0.0f ? Float.floatToIntBits(b) : 0);
        result = 31 * result + (a != +0.0f ? Float.floatToIntBits(a) : 0);
        result = 31 * result + (u != +0.0f ? Float.floatToIntBits(u) : 0);
        result = 31 * result + (v != +0.0f ? Float.floatToIntBits(v) : 0);
        result = 31 * result + (nx != +0.0f ? Float.floatToIntBits(nx) : 0);
        result = 31 * result + (ny != +0.0f ? Float.floatToIntBits(ny) : 0);
        result = 31 * result + (nz != +0.0f ? Float.floatToIntBits(nz) : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
