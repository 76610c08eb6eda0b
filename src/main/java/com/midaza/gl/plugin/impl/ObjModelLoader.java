/*
 * Parses a Wavefront OBJ model, with its MTL material library, from the app assets or the file
 * system into a Model holding one interleaved vertex array and per-material meshes of short
 * indices. loadModel reads the file line by line, collecting positions, texture coordinates and
 * normals, and turns every face corner into a v/t/n key through parseFaceIndex; addFaceIndex gives
 * each distinct key one vertex slot shared by all meshes. Each usemtl line, and the end of the
 * file, closes the mesh being built. After parsing, the keys in first-seen order are expanded into
 * the vertex array. A model file that cannot be opened or parsed is logged and yields null.
 */
package com.midaza.gl.plugin.impl;

import android.content.Context;

import com.midaza.gl.render.model.GroupedModel;
import com.midaza.gl.render.model.Mesh;
import com.midaza.gl.render.model.MaterialLibrary;
import com.midaza.gl.render.model.Model;
import com.midaza.gl.render.model.SimpleMesh;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.plugin.IModelLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * description : 用于加载.obj模型加载器
 */
public class ObjModelLoader implements IModelLoader {
    private Context context;

    public ObjModelLoader(Context context) {
        this.context = context;
    }

    /**
     * type picks assets or file system; the file read is base + source, and base also prefixes the
     * material library and texture paths. enableGroup picks GroupedModel over SimpleMesh. An empty
     * base returns null before anything is opened.
     */
    @Override
    public Model loadModel(FileType type, String base, String source, boolean enableGroup) {
        if (StringUtils.isEmpty(base))
            return null;
        String fileName = base + source;
        InputStream stream;
        if (type.equals(FileType.Assets)) {
            try {
                stream = context.getAssets().open(fileName);
            } catch (IOException e) {
                Logger.log("Could not open file " + base + source);
                return null;
            }
        } else {
            try {
                File file = new File(fileName);
                stream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Logger.log("Could not open file " + base + source);
                return null;
            }
        }
        // Raw OBJ data in file order; face indices point into these lists after the 1-based shift.
        List<Mesh.Vector3> verticesSource = new ArrayList<Mesh.Vector3>();
        List<Mesh.Vector3> texCoordSource = new ArrayList<Mesh.Vector3>();
        List<Mesh.Vector3> normalsSource = new ArrayList<Mesh.Vector3>();
        List<Integer> indexsSource = new ArrayList<Integer>();
        // Never cleared between meshes, so vertex slots are shared by the whole model while
        // indexsSource holds only the current mesh's indices.
        Map<String, Mesh.MeshKey> keysSource = new LinkedHashMap<String, Mesh.MeshKey>();
        Model model = enableGroup ? new GroupedModel() : new SimpleMesh() ;
        String line;
        Mesh currentMesh = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split("[ ]+");
                // Keyword checks use the trimmed line, but the v and f checks below use the raw
                // line, so indented vertex or face lines are not recognized.
                if (line.trim().startsWith("mtllib")) {
                    // The library is read from the same base and source type; if it cannot be
                    // opened or read, the materials are set to null.
                    model.setMaterials(loadMaterialLib(type, base, tokens[1]));
                } else if (line.trim().startsWith("usemtl")) {
                    // Closes the previous mesh. Faces seen before the first usemtl have no mesh
                    // yet, so their indices stay in the list and join the first named mesh.
                    if (currentMesh != null) {
                        int indexSzie = indexsSource.size();
                        short[] index = new short[indexSzie];
                        for (int j = 0; j < indexSzie; ++j) {
                            int r = indexsSource.get(j);
                            // The cast keeps 16 bits, so slot numbers above 32767 come out
                            // negative, for example 40000 becomes -25536; the shared vertex count
                            // must stay in that range.
                            index[j] = (short) r;
                        }
                        currentMesh.setIndexCount(indexSzie);
                        currentMesh.setIndices(index);
                        indexsSource.clear();
                        model.addMesh(currentMesh);
                    }
                    currentMesh = new Mesh(model);
                    currentMesh.setName(tokens[1]);
                } else if (line.startsWith("v")) {
                    // charAt(1) separates vt, vn and plain v lines. A lone "v" throws here, and
                    // the whole load returns null.
                    char c = line.charAt(1);
                    if (c == 't') {
                        Mesh.Vector3 tex = new Mesh.Vector3();
                        tex.components[0] = Float.parseFloat(tokens[1]);
                        // V is negated, so vt 0.25 0.75 is stored as 0.25, -0.75; a third
                        // component is ignored.
                        tex.components[1] = -Float.parseFloat(tokens[2]);
                        texCoordSource.add(tex);
                    } else if (c == 'n') {
                        Mesh.Vector3 normal = new Mesh.Vector3();
                        normal.components[0] = Float.parseFloat(tokens[1]);
                        normal.components[1] = Float.parseFloat(tokens[2]);
                        normal.components[2] = Float.parseFloat(tokens[3]);
                        normalsSource.add(normal);
                    }else{
                        Mesh.Vector3 vertics = new Mesh.Vector3();
                        vertics.components[0] = Float.parseFloat(tokens[1]);
                        vertics.components[1] = Float.parseFloat(tokens[2]);
                        vertics.components[2] = Float.parseFloat(tokens[3]);
                        // Only positions widen the model bounds.
                        model.expandBounds(vertics.components[0],vertics.components[1],vertics.components[2]);
                        verticesSource.add(vertics);
                    }
                }
                if (line.startsWith("f")) {
                    // More than four corners throws, and the outer catch logs it and returns null.
                    // Three corners give one triangle, four give two, and fewer are ignored.
                    if (tokens.length > 5) {
                        throw new IllegalArgumentException("the model face vertex is Too much " + (tokens.length - 1) + ".Could not resolve. " + line);
                    } else if (tokens.length == 4) {
                        for (int i = 1; i < 4; i++) {
                            Mesh.MeshKey ikey = parseFaceIndex(tokens[i].trim());
                            int v = ikey.vertexIndex;
                            int t = ikey.texCoordIndex;
                            int n = ikey.normalIndex;
                            Mesh.MeshKey key = new Mesh.MeshKey();
                            // OBJ indices are 1-based and taken as positive here. A part
                            // parseFaceIndex left at -1 becomes -2, which still counts as absent
                            // when the vertex data is built.
                            key.vertexIndex = v - 1;
                            key.texCoordIndex = t - 1;
                            key.normalIndex = n - 1;
                            addFaceIndex(key, keysSource, indexsSource);
                        }
                    }
                    if (tokens.length == 5) {
                        Mesh.MeshKey k1 = parseFaceIndex(tokens[1].trim());
                        Mesh.MeshKey k2 = parseFaceIndex(tokens[2].trim());
                        Mesh.MeshKey k3 = parseFaceIndex(tokens[3].trim());
                        Mesh.MeshKey k4 = parseFaceIndex(tokens[4].trim());
                        int v1 = k1.vertexIndex, t1 = k1.texCoordIndex, n1 = k1.normalIndex;
                        int v2 = k2.vertexIndex, t2 = k2.texCoordIndex, n2 = k2.normalIndex;
                        int v3 = k3.vertexIndex, t3 = k3.texCoordIndex, n3 = k3.normalIndex;
                        int v4 = k4.vertexIndex, t4 = k4.texCoordIndex, n4 = k4.normalIndex;

                        // For f 1 2 3 4 on a fresh map, the corners get slots 0 to 3 and the
                        // indices 0 1 2 0 2 3 are appended, so A and C are shared by both
                        // triangles.
                        Mesh.MeshKey key1 = new Mesh.MeshKey();
                        key1.vertexIndex = v1 - 1;
                        key1.texCoordIndex = t1 - 1;
                        key1.normalIndex = n1 - 1;
                        Mesh.MeshKey key2 = new Mesh.MeshKey();
                        key2.vertexIndex = v2 - 1;
                        key2.texCoordIndex = t2 - 1;
                        key2.normalIndex = n2 - 1;
                        Mesh.MeshKey key3 = new Mesh.MeshKey();
                        key3.vertexIndex = v3 - 1;
                        key3.texCoordIndex = t3 - 1;
                        key3.normalIndex = n3 - 1;
                        Mesh.MeshKey key4 = new Mesh.MeshKey();
                        key4.vertexIndex = v4 - 1;
                        key4.texCoordIndex = t4 - 1;
                        key4.normalIndex = n4 - 1;

                        //ABCD
                        //0123
                        //ABC ACD

                        addFaceIndex(key1, keysSource, indexsSource);
                        addFaceIndex(key2, keysSource, indexsSource);
                        addFaceIndex(key3, keysSource, indexsSource);
                        addFaceIndex(key1, keysSource, indexsSource);
                        addFaceIndex(key3, keysSource, indexsSource);
                        addFaceIndex(key4, keysSource, indexsSource);
                    }
                }

            }
            // The last mesh has no following usemtl to close it, so it is finished here. With no
            // usemtl at all, the faces make one unnamed mesh.
            if (currentMesh == null && !indexsSource.isEmpty()) {
                currentMesh = new Mesh(model);
            }
            if (currentMesh != null) {
                int indexSzie = indexsSource.size();
                short[] index = new short[indexSzie];
                for (int j = 0; j < indexSzie; ++j) {
                    int r = indexsSource.get(j);
                    index[j] = (short) r;
                }
                currentMesh.setIndexCount(indexSzie);
                currentMesh.setIndices(index);
                indexsSource.clear();
                model.addMesh(currentMesh);
            }
            // per vertex: position(3), texcoord(2), normal(3)
            int length = keysSource.size();
            float[] target = new float[length * 8];
            int index = 0;
            // LinkedHashMap keeps insertion order, so position i here matches the index i given in
            // addFaceIndex.
            Object[] keysSources = keysSource.keySet().toArray();
            for (int i = 0; i < length; i++) {
                Mesh.MeshKey key = keysSource.get(keysSources[i].toString());
                // A vertex index past the position list throws here, and the model is discarded as
                // null.
                target[index++] = verticesSource.get(key.vertexIndex).components[0];
                target[index++] = verticesSource.get(key.vertexIndex).components[1];
                target[index++] = verticesSource.get(key.vertexIndex).components[2];
                // Missing texture coordinates or normals are written as zeros, so every vertex
                // keeps the 8-float stride.
                if (key.texCoordIndex >= 0) {
                    target[index++] = texCoordSource.get(key.texCoordIndex).components[0];
                    target[index++] = texCoordSource.get(key.texCoordIndex).components[1];
                } else {
                    target[index++] = 0;
                    target[index++] = 0;
                }

                if (key.normalIndex >= 0) {
                    target[index++] = normalsSource.get(key.normalIndex).components[0];
                    target[index++] = normalsSource.get(key.normalIndex).components[1];
                    target[index++] = normalsSource.get(key.normalIndex).components[2];
                } else {
                    target[index++] = 0;
                    target[index++] = 0;
                    target[index++] = 0;
                }
            }
            model.setVertexData(target);
            return model;
        } catch (Exception e) {
            Logger.log("model data error." + e);
            return null;
        } finally {
            // Runs on every exit after the stream opened, including the returns inside the try.
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads one face corner in the forms v, v/t, v/t/n or v//n into 1-based indices, leaving
     * absent parts at -1. The // test must come first, since splitting 5//2 on a single slash
     * gives an empty middle part that parseInt rejects. Example: 5//2 gives vertex 5, normal 2,
     * texcoord -1. Non-numeric parts throw NumberFormatException to loadModel.
     */
    private Mesh.MeshKey parseFaceIndex(String token) {
        Mesh.MeshKey key = new Mesh.MeshKey();
        key.vertexIndex = -1;
        key.normalIndex = -1;
        key.texCoordIndex = -1;
        if (token.contains("//")) {
            String indexs[] = token.trim().split("//");
            key.vertexIndex = Integer.parseInt(indexs[0]);
            key.normalIndex = Integer.parseInt(indexs[1]);
            return key;
        }
        if (token.contains("/")) {
            String indexs[] = token.trim().split("/");
            if (indexs.length == 2) {
                key.vertexIndex = Integer.parseInt(indexs[0]);
                key.texCoordIndex = Integer.parseInt(indexs[1]);
            } else {
                key.vertexIndex = Integer.parseInt(indexs[0]);
                key.texCoordIndex = Integer.parseInt(indexs[1]);
                key.normalIndex = Integer.parseInt(indexs[2]);
            }
        } else {
            key.vertexIndex = Integer.parseInt(token);
        }
        return key;
    }

    /**
     * Identical v/t/n triples share one vertex. A new triple gets the next index, equal to the map
     * size, and that index is what gets appended to the index list.
     */
    private void addFaceIndex(Mesh.MeshKey key, Map<String, Mesh.MeshKey> keysSource, List<Integer> indexsSource) {
        int index = -1;
        String content = key.toKeyString();
        if (keysSource.get(content) != null) {
            index = keysSource.get(content).index;
        }
        if (index == -1) {
            // Example: with slots 0 to 2 taken, a new triple gets 3; meeting the same triple later
            // appends 3 again without a new entry.
            index = keysSource.size();
            key.index = index;
            keysSource.put(content, key);
        }
        indexsSource.add(index);
    }

    /**
     * @param base      资源文件相对路径。
     * @param libSource 资源文件名。
     * @description:读取材质信息。
     */
    private MaterialLibrary loadMaterialLib(FileType type, String base, String libSource) {
        BufferedReader reader = null;
        String line;
        InputStream stream;
        String fileName = base + libSource;
        // Opens base + libSource the same way as the model file and returns null if it cannot be
        // opened or an IOException occurs while reading. Properties apply to the most recent
        // newmtl; lines before the first one are skipped.
        if (type.equals(FileType.Assets)) {
            try {
                stream = context.getAssets().open(fileName);
            } catch (IOException e) {
                Logger.log("Could not open file " + base + libSource);
                return null;
            }
        } else {
            try {
                File file = new File(fileName);
                stream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Logger.log("Could not open file " + base + libSource);
                return null;
            }
        }
        try {
            MaterialLibrary library = new MaterialLibrary();
            MaterialLibrary.Material material = null;
            reader = new BufferedReader(new InputStreamReader(stream));
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                final String[] tokens = line.split("[ ]+");
                if (line.startsWith("newmtl")) {
                    material = new MaterialLibrary.Material();
                    // Each material records whether it came from assets or the file system.
                    material.type = type;
                    library.putMaterial(tokens[1], material);
                    continue;
                }
                if (material == null)
                    continue;
                // Only NumberFormatException is skipped per line; a property line with too few
                // values throws ArrayIndexOutOfBoundsException out of this method, and loadModel
                // then returns null.
                try {
                    if (line.startsWith("Ka")) {
                        material.ambient = new float[]{Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3])};
                    }
                    if (line.startsWith("Kd")) {
                        material.diffuse = new float[]{Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3])};
                    }
                    if (line.startsWith("Ks")) {
                        material.specular = new float[]{Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3])};
                    }
                    if (line.startsWith("Ke")) {
                        material.emissive = new float[]{Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3])};
                    }
                    if (line.startsWith("illum")) {
                        material.illumination = Integer.parseInt(tokens[1]);
                    }
                    if (line.startsWith("map_Kd")) {
                        // The texture path is prefixed with base, so it resolves relative to the
                        // same folder as the model file.
                        material.diffuseMap = base + tokens[1];
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return library;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
