/*
 * Mesh holds the name, index array and index count for one piece of a model, plus a reference to
 * that model. MeshKey identifies a vertex by its position, texture coordinate and normal indices
 * so repeated combinations can be found in a hash map, while Vector3 gives three floats value
 * equality.
 */
package com.midaza.gl.render.model;

import java.util.Arrays;

public class Mesh {

    public Mesh(Model model) {
        // The owning model is fixed at construction; no setter replaces it.
        this.model = model;
    }

    private short[] indices;
    private int indexCount;
    private String name;
    private Model model = null;

    public short[] getIndices() {
        return indices;
    }

    public void setIndices(short[] indices) {
        this.indices = indices;
    }

    public void setIndexCount(int indexCount) {
        this.indexCount = indexCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * index takes no part in equals or hashCode, so keys differing only in index are equal.
     */
    public static class MeshKey {
        public int vertexIndex;
        public int texCoordIndex;
        public int normalIndex;
        /**
         * -1 marks a key with no assigned output index yet.
         */
        public int index = -1;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MeshKey)) return false;

            MeshKey key = (MeshKey) o;

            // Since index is excluded here and in hashCode, setting it after a key is stored in a
            // map does not change where the key is found.
            if (vertexIndex != key.vertexIndex) return false;
            if (texCoordIndex != key.texCoordIndex) return false;
            return normalIndex == key.normalIndex;

        }

        @Override
        public int hashCode() {
            // For indices 1, 2 and 3 the hash is (1*31 + 2)*31 + 3 = 1026.
            int result = vertexIndex;
            result = 31 * result + texCoordIndex;
            result = 31 * result + normalIndex;
            return result;
        }

        /**
         * Key string for vertexIndex 1, texCoordIndex 2, normalIndex 3 is "1/2/3".
         */
        public String toKeyString() {
            return vertexIndex + "/" + texCoordIndex + "/" + normalIndex;
        }
    }

    public static class Vector3 {
        public float[] components = new float[3];

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Vector3)) return false;
            Vector3 vector3 = (Vector3) o;
            // Two vectors are equal when all three components match, compared as Arrays.equals
            // does for floats.
            return Arrays.equals(components, vector3.components);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(components);
        }
    }
}
