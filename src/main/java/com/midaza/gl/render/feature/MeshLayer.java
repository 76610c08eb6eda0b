/*
 * Draws a lit, optionally textured model from one shared vertex buffer and several index buffers,
 * each paired with a material by position. Upload is lazy: when draw finds no buffers and
 * dataReady flips from true to false, it releases old GL objects and uploads pendingData. A
 * GroupedModel is uploaded as one index buffer per mesh name; anything else is uploaded as a
 * SimpleMesh with one index buffer per mesh. Diffuse textures are then loaded, and drawing begins
 * on the following call. Each draw sets the transform on the owner's SpecularShader, binds the
 * vertex attributes once, then draws every index buffer with its material. Material setup is
 * skipped when consecutive buffers share the same material.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;
import android.util.SparseArray;

import com.midaza.gl.GLContext;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.layer.GlResource;
import com.midaza.gl.layer2.ModelLayer;
import com.midaza.gl.render.model.GroupedModel;
import com.midaza.gl.render.model.MaterialLibrary;
import com.midaza.gl.render.model.Mesh;
import com.midaza.gl.render.model.Model;
import com.midaza.gl.render.model.SimpleMesh;
import com.midaza.gl.shader.SpecularShader;
import com.midaza.gl.util.BitmapLoader;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.util.TextureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MeshLayer extends GlResource {

    private Matrix4 transform;
    private ModelLayer owner;
    /**
     * Keyed by index-buffer position. A missing key returns null, which draw treats as untextured
     * white.
     */
    private SparseArray<MaterialLibrary.Material> bufferMaterials = new SparseArray<>();
    /**
     * Maps a diffuse map path to its GL texture id. Because it is keyed by path, a map shared by
     * several materials is decoded only once.
     */
    private HashMap<String, Integer> textureIds = new HashMap<>();
    private int vertexBuffer;
    private int[] indexBuffers;
    private int[] indexCounts;
    /**
     * draw consumes this flag with compareAndSet(true, false), so each true value triggers exactly
     * one upload.
     */
    private AtomicBoolean dataReady = new AtomicBoolean(false);
    /**
     * The model that the next upload reads. It is not cleared after an upload.
     */
    private Model pendingData;

    /**
     * Creates one vertex buffer for the whole model and one index buffer per mesh. Mesh i gets
     * buffer i and material i. Vertex bytes are length times 4.
     */
    private void uploadSingle(SimpleMesh model) {
        float[] vertices = model.getVertexData();
        FloatBuffer vb = toFloatBuffer(vertices);
        vertexBuffer = createBuffer();
        bindVertexBuffer(vertexBuffer);
        uploadBufferData(vertices.length * Float.SIZE / 8, vb);
        bindVertexBuffer(0);
        vb.clear();

        int count = model.getMeshes().size();
        indexBuffers = new int[count];
        indexCounts = new int[count];
        for (int i = 0; i < count; i++) {
            Mesh mesh = model.getMeshes().get(i);
            // Material i belongs to index buffer i, matching bufferMaterials.get(i) in draw. A
            // model without a material library has none, as in uploadGroups.
            if (null != model.getMaterials()) {
                bufferMaterials.put(i, model.getMaterials().getMaterial(mesh.getName()));
            }
            short[] indices = mesh.getIndices();
            indexCounts[i] = indices.length;
            ShortBuffer ib = toShortBuffer(indices);
            indexBuffers[i] = createBuffer();
            bindIndexBuffer(indexBuffers[i]);
            // Each index is 2 bytes, so a 300-index mesh uploads 600 bytes.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * Short.SIZE / 8, ib, GLES20.GL_STATIC_DRAW);
            bindIndexBuffer(0);
        }
    }

    /**
     * Meshes that share a name are concatenated into one index buffer and drawn with one call. For
     * example, submeshes of 30, 60 and 90 indices become a single 180-index buffer.
     */
    private void uploadGroups(GroupedModel model) {
        float[] vertices = model.getVertexData();
        FloatBuffer vb = toFloatBuffer(vertices);
        vertexBuffer = createBuffer();
        bindVertexBuffer(vertexBuffer);
        uploadBufferData(vertices.length * Float.SIZE / 8, vb);
        bindVertexBuffer(0);
        vb.clear();

        int count = model.getMeshesByName().size();
        indexBuffers = new int[count];
        indexCounts = new int[count];
        int i = 0;
        // The index i follows map iteration order for both the buffers and materials, so they stay
        // paired.
        for (Map.Entry<String, ArrayList<Mesh>> pair : model.getMeshesByName().entrySet()) {
            ArrayList<Mesh> submeshes = pair.getValue();
            int indexCount = 0;
            for (Mesh mesh : submeshes) {
                indexCount += mesh.getIndices().length;
            }

            // GL reads from a direct buffer in native byte order, at 2 bytes per index.
            ShortBuffer ib = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            ib.position(0);
            for (Mesh submesh : submeshes) {
                ib.put(submesh.getIndices());
            }
            // Rewinds after the puts so glBufferData reads from the first index.
            ib.position(0);

            indexBuffers[i] = createBuffer();
            indexCounts[i] = indexCount;
            if (null != model.getMaterials()) {
                // append suits keys that only grow, and i increases by one per group. The material
                // is looked up by the group's name.
                bufferMaterials.append(i, model.getMaterials().getMaterial(pair.getKey()));
            }
            bindIndexBuffer(indexBuffers[i]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount * Short.SIZE / 8, ib, GLES20.GL_STATIC_DRAW);
            bindIndexBuffer(0);
            ib.clear();

            i++;
        }
    }

    /**
     * Decodes each material's diffuse map from the app assets into a GL texture. Materials with an
     * empty map, or a map already present in textureIds, are skipped. It runs from draw, so the
     * texture calls happen on the GL thread.
     */
    private void loadTextures(Model model) {
        MaterialLibrary materials = model.getMaterials();
        if (materials == null) {
            return;
        }

        for (Map.Entry<String, MaterialLibrary.Material> pair : materials.getMaterialMap().entrySet()) {
            MaterialLibrary.Material material = pair.getValue();
            if (StringUtils.isEmpty(material.diffuseMap) || textureIds.containsKey(material.diffuseMap)) {
                continue;
            }

            int textureObjId = TextureUtils.createTexture(
                    BitmapLoader.decodeAsset(owner.getContext().getContext(), material.diffuseMap), true);
            textureIds.put(material.diffuseMap, textureObjId);
        }
    }

    /**
     * The material applied to the previous index buffer within the current draw. It is reset to
     * null at the end of draw so the next frame applies materials again.
     */
    private MaterialLibrary.Material lastMaterial;

    @Override
    public void draw(GLContext gl) {
        // Reached before the first upload and after release, which zeroes vertexBuffer and nulls
        // indexBuffers.
        if (0 == vertexBuffer || null == indexBuffers || 0 == indexBuffers.length) {
            if (null != pendingData && dataReady.compareAndSet(true, false)) {
                // Clears any earlier buffers, textures and materials so the new upload starts from
                // empty maps.
                release();
                if (pendingData instanceof GroupedModel) {
                    uploadGroups((GroupedModel) pendingData);
                } else {
                    uploadSingle((SimpleMesh) pendingData);
                }
                loadTextures(pendingData);
            }
            // Returns even after uploading, so the first frame with the new data is the next one.
            return;
        }

        SpecularShader program = owner.program;
        program.setModelAndNormalMatrix(transform);

        bindVertexBuffer(vertexBuffer);
        GLES20.glEnableVertexAttribArray(program.positionAttribLocation);
        // The stride is 8 floats (32 bytes): position is 3 floats at offset 0, texture coordinates
        // 2 at offset 12, and the normal 3 at offset 20.
        GLES20.glVertexAttribPointer(program.positionAttribLocation, 3, GLES20.GL_FLOAT, false, Float.SIZE / 8 * 8, 0);
        GLES20.glEnableVertexAttribArray(program.textureCoordLocation);
        GLES20.glVertexAttribPointer(program.textureCoordLocation, 2, GLES20.GL_FLOAT, false, Float.SIZE / 8 * 8, 12);
        GLES20.glEnableVertexAttribArray(program.normalAttribLocation);
        GLES20.glVertexAttribPointer(program.normalAttribLocation, 3, GLES20.GL_FLOAT, false, Float.SIZE / 8 * 8, 20);
        bindVertexBuffer(0);

        for (int i = 0; i < indexBuffers.length; i++) {
            int indexObject = indexBuffers[i];
            MaterialLibrary.Material material = bufferMaterials.get(i);

            // Material state is only re-applied when it changes between groups
            if (null == lastMaterial || !lastMaterial.equals(material)) {
                if (material != null && !StringUtils.isEmpty(material.diffuseMap)) {
                    // The id was stored by loadTextures under the same diffuse map path.
                    int textureObj = textureIds.get(material.diffuseMap);
                    program.setTextureEnabled(true);
                    program.bindTexture(textureObj);
                } else {
                    program.setTextureEnabled(false);
                }

                if (material != null) {
                    program.setColor(material.diffuse);
                    program.setAmbientLight(material.ambient);
                    program.setSpecularLightColor(material.specular);
                } else {
                    // Without a material, only the colour is reset to white; ambient and specular
                    // keep whatever the previous group set.
                    program.setColor(new float[]{1.0f, 1.0f, 1.0f});
                }
                lastMaterial = material;
            }

            bindIndexBuffer(indexObject);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCounts[i], GLES20.GL_UNSIGNED_SHORT, 0);
            bindIndexBuffer(0);
        }
        // Forgetting the last material forces the next frame's first group to apply its material,
        // even if it equals the last one drawn.
        lastMaterial = null;
    }

    @Override
    public void release() {
        super.release();
        // Frees index buffers, textures and the vertex buffer, and forgets their ids, so draw
        // waits for new data. The texture map and the materials are emptied so the next upload
        // sets its own.
        if (indexBuffers != null) {
            for (int indexBuffer : indexBuffers) {
                deleteBuffer(indexBuffer);
            }
        }

        for (int textureId : textureIds.values()) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);

        }
        deleteBuffer(vertexBuffer);
        vertexBuffer = 0;
        indexBuffers = null;
        textureIds.clear();
        bufferMaterials.clear();
    }
}
