/*
 * Collects distinct vertices, gives each a stable index so that repeated vertices share one, and
 * flattens them into interleaved float arrays. add returns the stored index for a vertex equal to
 * one already present, or else the next counter value. Insertion order matches index order, and
 * the array builders rely on that. getColors caches a packed RGBA array until invalidate clears
 * it, and updateColors calls invalidate after recolouring the matching vertices.
 */
package com.midaza.gl.render.vertex;

import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.StringUtils;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * 顶点批处理
 */
public class VertexBatch {
    /**
     * 当前顶点数目
     */
    private int count = 0;
    /**
     * 顶点对应索引
     */
    private LinkedHashMap<Vertex, Integer> indexMap = null;
    /**
     * 颜色缓存
     */
    private float[] cachedColors = null;

    public VertexBatch() {
        indexMap = new LinkedHashMap<Vertex, Integer>();
    }

    /**
     * Adding A, B, then a vertex equal to A returns 0, 1, 0 and leaves size at 2; a vertex changed
     * after being added may no longer be found.
     */
    public int add(Vertex vertex) {
        if (indexMap.containsKey(vertex)) {
            return indexMap.get(vertex);
        }
        // count is read before the post-increment, so the returned index is the one that gets
        // stored.
        int newIndex = count;
        indexMap.put(vertex, count++);
        return newIndex;
    }

    /**
     * 顶点数目
     */
    public int size() {
        // Counts the map entries, not the count field.
        return indexMap.size();
    }

    /**
     * 顶点集合
     */
    public Collection<Vertex> vertices() {
        // This is the live key view. Iteration follows insertion order, which equals index order,
        // so the arrays built below line up with add results.
        return indexMap.keySet();
    }

    public float[] toFloatArrayWithNormal() {
        // Seven floats per vertex (x, y, z, w, nx, ny, nz); 3 vertices give 21 floats, with vertex
        // k starting at 7k.
        float[] vertices = new float[size() * 7];
        int i = 0;
        for (Vertex vertex : vertices()) {
            vertices[i++] = vertex.x;
            vertices[i++] = vertex.y;
            vertices[i++] = vertex.z;
            vertices[i++] = vertex.w;
            vertices[i++] = vertex.nx;
            vertices[i++] = vertex.ny;
            vertices[i++] = vertex.nz;
        }
        return vertices;
    }

    public float[] toFloatArrayWithColor() {
        // Eight floats per vertex, position with w followed by RGBA; vertex k starts at 8k.
        float[] vertices = new float[size() * 8];
        int i = 0;
        for (Vertex vertex : vertices()) {
            vertices[i++] = vertex.x;
            vertices[i++] = vertex.y;
            vertices[i++] = vertex.z;
            vertices[i++] = vertex.w;
            vertices[i++] = vertex.r;
            vertices[i++] = vertex.g;
            vertices[i++] = vertex.b;
            vertices[i++] = vertex.a;
        }
        return vertices;
    }

    /**
     * @return float[] colors
     */
    public float[] getColors() {
        // The same array is returned every time, so colour edits made outside updateColors need
        // invalidate before they show here.
        if (cachedColors != null) {
            return cachedColors;
        }
        cachedColors = new float[size() * 4];
        int counter = 0;
        for (Vertex vertex : vertices()) {
            cachedColors[counter++] = vertex.r;
            cachedColors[counter++] = vertex.g;
            cachedColors[counter++] = vertex.b;
            cachedColors[counter++] = vertex.a;
        }
        return cachedColors;
    }

    /**
     * Call invalidate() after modifying colors
     */
    public void invalidate() {
        cachedColors = null;
    }

    /**
     * 为所有点添加颜色
     *
     * @param rgba 颜色值
     */
    public boolean setColor(int rgba) {
        // Splits the packed int through ColorUtils and applies it to every vertex; returns false
        // only for an empty batch.
        return updateColors(null, true, ColorUtils.redComponent(rgba), ColorUtils.greenComponent(rgba),
                ColorUtils.blueComponent(rgba), ColorUtils.alphaComponent(rgba));
    }


    /**
     * 设置某个点的颜色
     *
     * @param name 点的名称
     */
    public boolean setColorByName(String name, float r, float g, float b, float a) {
        // Matches names with StringUtils.isSameString; returns false when nothing matched, though
        // invalidate still runs.
        return updateColors(name, false, r, g, b, a);
    }


    /**
     * update vertex colors
     */
    public boolean updateColors(String name, boolean all, float fr, float fg, float fb, float fa) {
        boolean success = false;
        for (Vertex vertex : this.vertices()) {
            if (all || StringUtils.isSameString(vertex.name, name)) {
                vertex.r = fr;
                vertex.g = fg;
                vertex.b = fb;
                vertex.a = fa;
                success = true;
            }
        }
        // Colours are part of Vertex.hashCode, so the keys are hashed again under their new
        // colours; LinkedHashMap's copy keeps their order and indices.
        if (success) {
            indexMap = new LinkedHashMap<Vertex, Integer>(indexMap);
        }
        // invalidate colors
        invalidate();
        return success;
    }
}
