package com.midaza.gl.render.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Meshes kept in one list in the order they were added, one per material block of the file.
 */
public class SimpleMesh extends Model {

    private List<Mesh> meshes = new ArrayList<Mesh>();

    public List<Mesh> getMeshes() {
        return meshes;
    }

    @Override
    public void addMesh(Mesh mesh) {
        meshes.add(mesh);
    }
}
