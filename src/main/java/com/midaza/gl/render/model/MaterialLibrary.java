/*
 * Name-keyed store of materials, each bundling color components, shininess, texture map names, an
 * illumination value and the loader file type. Materials compare by value, so two parsed from
 * identical definitions are equal and hash alike.
 */
package com.midaza.gl.render.model;

import com.midaza.gl.plugin.IModelLoader;

import java.util.Arrays;
import java.util.HashMap;

public class MaterialLibrary {

    private HashMap<String, Material> materials;

    public MaterialLibrary() {
        materials = new HashMap<String, Material>();
    }

    public void putMaterial(String name, Material mat) {
        // Putting a second material under an existing name replaces the first.
        materials.put(name, mat);
    }

    /**
     * Returns null when no material has that name.
     */
    public Material getMaterial(String name) {
        return materials.get(name);
    }

    public HashMap<String, Material> getMaterialMap() {
        // Returns the live map, so changes through it affect this library.
        return materials;
    }


    public static class Material {
        public IModelLoader.FileType type;
        /**
         * Each color array holds three components.
         */
        public float[] ambient = new float[3]; //环境色
        public float[] diffuse = new float[3]; //漫反射色
        public float[] specular = new float[3];
        public float[] emissive = new float[3];//自发光
        public float shininess;  //反光
        public String diffuseMap;
        public String specularMap;
        public String normalMap;
        public int illumination;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Material)) return false;

            Material material = (Material) o;

            // Float.compare treats 0.0f and -0.0f as different and NaN as equal to NaN, unlike ==.
            if (Float.compare(material.shininess, shininess) != 0) return false;
            if (illumination != material.illumination) return false;
            if (type != material.type) return false;
            // Arrays.equals compares the arrays element by element, not by reference.
            if (!Arrays.equals(ambient, material.ambient)) return false;
            if (!Arrays.equals(diffuse, material.diffuse)) return false;
            if (!Arrays.equals(specular, material.specular)) return false;
            if (!Arrays.equals(emissive, material.emissive)) return false;
            // Each texture map name matches only when both are null or both hold equal strings.
            if (diffuseMap != null ? !diffuseMap.equals(material.diffuseMap) : material.diffuseMap != null)
                return false;
            if (specularMap != null ? !specularMap.equals(material.specularMap) : material.specularMap != null)
                return false;
            return normalMap != null ? normalMap.equals(material.normalMap) : material.normalMap == null;

        }

        @Override
        public int hashCode() {
            // hashCode reads every field that equals reads, so equal materials share a hash; if a
            // material serves as a hash key, changing any field afterwards makes it unreachable.
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + Arrays.hashCode(ambient);
            result = 31 * result + Arrays.hashCode(diffuse);
            result = 31 * result + Arrays.hashCode(specular);
            result = 31 * result + Arrays.hashCode(emissive);
            // Both +0.0f and -0.0f compare equal to +0.0f here, so either zero contributes 0.
            result = 31 * result + (shininess != +0.0f ? Float.floatToIntBits(shininess) : 0);
            result = 31 * result + (diffuseMap != null ? diffuseMap.hashCode() : 0);
            result = 31 * result + (specularMap != null ? specularMap.hashCode() : 0);
            result = 31 * result + (normalMap != null ? normalMap.hashCode() : 0);
            result = 31 * result + illumination;
            return result;
        }
    }
}
