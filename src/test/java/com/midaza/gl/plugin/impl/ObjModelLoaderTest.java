/*
 * Loads small OBJ files through ObjModelLoader from the directory that holds the test resource
 * box.obj. Checks cover the interleaved vertex data, one mesh and its indices per material, the
 * colours and texture path read from the MTL file, and the grouped model built from the same file.
 * Unreadable input gives null.
 */
package com.midaza.gl.plugin.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.midaza.gl.plugin.IModelLoader.FileType;
import com.midaza.gl.render.model.GroupedModel;
import com.midaza.gl.render.model.Model;
import com.midaza.gl.render.model.SimpleMesh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Reads the tiny OBJ/MTL files of src/test/resources/model from the file system.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjModelLoaderTest {
    private final ObjModelLoader loader = new ObjModelLoader(RuntimeEnvironment.getApplication());
    /**
     * Directory of box.obj with a trailing slash; the loader joins it with each source name and
     * also resolves the MTL texture path against it, as blue.png shows.
     */
    private final String base = new File(getClass().getResource("/model/box.obj").getFile()).getParent() + "/";

    private Model load(String source, boolean group) {
        return loader.loadModel(FileType.FileSystem, base, source, group);
    }

    @Test
    public void objWithMtlBecomesVerticesMeshesAndMaterials() {
        SimpleMesh model = (SimpleMesh) load("box.obj", false);
        // The quad has 4 distinct v/t/n keys, the triangle 3 more (no texture coordinate): 8 floats each.
        assertEquals(7 * 8, model.getVertexData().length);
        // Third key 3/3/1: position, texture coordinate with V negated, normal.
        assertArrayEquals(new float[]{1, 1, 0, 1, -1, 0, 0, 1}, Arrays.copyOfRange(model.getVertexData(), 16, 24), 0f);
        assertEquals(2, model.getMeshes().size());
        assertEquals("red", model.getMeshes().get(0).getName());
        // The quad is split into the triangles 0,1,2 and 0,2,3.
        assertArrayEquals(new short[]{0, 1, 2, 0, 2, 3}, model.getMeshes().get(0).getIndices());
        assertEquals("blue", model.getMeshes().get(1).getName());
        // The triangle's indices continue after the quad's four vertices, so one vertex array
        // serves both meshes.
        assertArrayEquals(new short[]{4, 5, 6}, model.getMeshes().get(1).getIndices());
        assertArrayEquals(new float[]{1, 0, 0}, model.getMaterials().getMaterial("red").diffuse, 0f);
        assertArrayEquals(new float[]{0, 0, 1}, model.getMaterials().getMaterial("blue").diffuse, 0f);
        assertEquals(base + "blue.png", model.getMaterials().getMaterial("blue").diffuseMap);

        GroupedModel grouped = (GroupedModel) load("box.obj", true);
        assertEquals(new HashSet<>(Arrays.asList("red", "blue")), grouped.getMeshesByName().keySet());
        // Grouping changes how the meshes are keyed, not the vertex data.
        assertArrayEquals(model.getVertexData(), grouped.getVertexData(), 0f);
    }

    @Test
    public void missingMtlLeavesModelWithoutMaterials() {
        SimpleMesh model = (SimpleMesh) load("nomtl.obj", false);
        assertNotNull(model);
        assertNull(model.getMaterials());
        // 3 vertices of 8 floats, the same layout as when materials exist.
        assertEquals(3 * 8, model.getVertexData().length);
        assertArrayEquals(new short[]{0, 1, 2}, model.getMeshes().get(0).getIndices());
        // Faces with no usemtl before them make one unnamed mesh.
        SimpleMesh plain = (SimpleMesh) load("plain.obj", false);
        assertArrayEquals(new short[]{0, 1, 2}, plain.getMeshes().get(0).getIndices());
    }

    @Test
    public void unreadableModelGivesNull() {
        // A face of five vertices, a missing file, a file that is no asset, an empty base.
        assertNull(load("pentagon.obj", false));
        assertNull(load("absent.obj", false));
        // The same file asked for as an asset under model/ is not found that way.
        assertNull(loader.loadModel(FileType.Assets, "model/", "box.obj", false));
        // With an empty base the name alone does not lead to the file.
        assertNull(loader.loadModel(FileType.FileSystem, "", "box.obj", false));
    }
}
