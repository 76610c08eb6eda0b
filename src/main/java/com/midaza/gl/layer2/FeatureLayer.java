/*
 * Turns merged feature collections into lit, filled batches grouped by polygon style, draws them
 * each frame, and offers feature lookup and per-feature colour changes. The constructor compiles a
 * lighting shader and groups visible, non-point features by the style object the style manager
 * returns. It then cuts each group into batches of at most 3000 features and sorts the batches by
 * priority. A latch sized to the batch count gates a task whose completion calls the load
 * listener. Drawing sets the matrices and lighting uniforms once and then draws every batch. The
 * colour methods locate the batch holding a feature id and change the colour there.
 */
package com.midaza.gl.layer2;

import android.opengl.GLES20;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.render.feature.BufferLayer;
import com.midaza.gl.render.feature.FeatureBatches;
import com.midaza.gl.render.feature.PolygonBatch;
import com.midaza.gl.render.feature.StrokeLayer;
import com.midaza.gl.render.state.RenderStates;
import com.midaza.gl.render.listener.LayerLoadListener;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.shader.LightingShader;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.task.Task;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FeatureLayer extends BaseLayer {
    /**
     * Sorted by BufferLayer.SORT_BY_PRIORITY after building, so both the draw order and the first
     * match returned by findLayer follow priority.
     */
    private List<BufferLayer> layers;
    private LightingShader program;
    /**
     * The merged collection is kept after batching, so lookups search every feature, including
     * ones left out of the batches for being hidden, unstyled, geometry-less or Point-shaped.
     */
    private FeatureCollection features;
    /**
     * Model matrix passed to setMatrices on every draw: either the context's identity matrix or a
     * z translation.
     */
    private Matrix4 transform = null;
    /**
     * Stays null when the layer was built without a style manager.
     */
    private CountDownLatch loadLatch;
    private LayerLoadListener loadListener = LayerLoadListener.NONE;

    public FeatureLayer(GLContext context, String name, FeatureCollection... featureCollections) {
        this(context, name, 0, featureCollections);
    }

    /**
     * @param context           GL context.
     * @param name              Layer name.
     * @param transformZ        Z-transform.
     * @param featureCollection Feature collections.
     */
    public FeatureLayer(GLContext context, String name, float transformZ, FeatureCollection... featureCollection) {
        super(context, name, transformZ);
        // Without a style manager nothing is built: the layer holds no features and no batches,
        // and program and loadLatch stay null, so draw and release do nothing.
        if (null == context.getStyleManager()) {
            features = new FeatureCollection();
            layers = new ArrayList<BufferLayer>();
            return;
        }
        // The vertex shader turns normals with the upper 3×3 of normalMatrix and scales vertex
        // alpha by u_Opacity. The fragment shader adds an ambient term to a diffuse term from a
        // directional light along normalized u_lightPos, with n·L clamped at zero, so faces turned
        // away get ambient only. For example, a normal 60 degrees from the light gives a diffuse
        // intensity of 0.5.
        program = new LightingShader(
                "uniform mat4 viewMatrix;\n" +
                        "uniform mat4 projectionMatrix;\n" +
                        "uniform mat4 modelMatrix;\n" +
                        "uniform mat4 normalMatrix;\n" +
                        "uniform bool u_enableTexture;\n" +
                        "uniform float u_Opacity;\n" +
                        "attribute vec4 a_Color;\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec3 a_Normal;\n" +
                        "attribute vec2 a_TextureCoordinates;\n" +
                        "varying vec4 v_Color;\n" +
                        "varying vec3 v_Normal;\n" +
                        "varying vec2 v_TextureCoordinates;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    v_Normal= mat3(normalMatrix)*a_Normal;\n" +
                        "    v_Color = vec4(a_Color.x,a_Color.y,a_Color.z,a_Color.w * u_Opacity);\n" +
                        "    if(u_enableTexture){\n" +
                        "        v_TextureCoordinates = a_TextureCoordinates;\n" +
                        "    }\n" +
                        "    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n" +
                        "}",

                "precision mediump float;\n" +
                        "uniform vec3 u_lightPos;\n" +
                        "uniform vec4 u_ambientLightColor;\n" +
                        "uniform vec4 u_ambientMaterial;\n" +
                        "uniform vec4 u_diffuseLightColor;\n" +
                        "uniform vec4 u_diffuseMaterial;\n" +
                        "uniform bool u_enableTexture;\n" +
                        "uniform sampler2D u_TextureUnit;\n" +
                        "varying vec4 v_Color;\n" +
                        "varying vec3 v_Normal;\n" +
                        "varying vec2 v_TextureCoordinates;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    vec4 ambientColor=v_Color*u_ambientLightColor*u_ambientMaterial;\n" +
                        "    vec3 L=u_lightPos;\n" +
                        "    L=normalize(L);\n" +
                        "    vec3 n=normalize(v_Normal);\n" +
                        "    float diffuseIntensity=max(0.0,dot(L,n));\n" +
                        "    vec4 diffuseColor=v_Color*u_diffuseLightColor*u_diffuseMaterial*diffuseIntensity;\n" +
                        "    gl_FragColor=ambientColor+diffuseColor;\n" +
                        "}"
        );
        // All passed collections are merged before grouping, so features from different
        // collections with equal styles can share one batch.
        features = FeatureCollection.fromMultiFeatureCollection(featureCollection);
        layers = new ArrayList<BufferLayer>();
        buildLayers(features);

        // The latch is created only after buildLayers, so its count equals the number of batches.
        // With no batches the count is zero and the latch is already open.
        loadLatch = new CountDownLatch(layers.size());

        // A non-zero transformZ gets its own translation matrix. Zero reuses the context's identity
        // matrix as the model matrix.
        if (transformZ != 0) {
            transform = new Matrix4().translate(0, 0, transformZ);
        } else {
            transform = context.getIdentityMatrix();
        }

        // Notify the load listener once the latch is released.
        this.context.getTaskDispatcher().submitWaiting(new Task<Object>() {
            @Override
            public Object execute() {
                // execute has no work and returns null. Only onFinished does anything useful.
                return null;
            }

            @Override
            public void onFinished(Object result) {
                // loadListener is never null here, because setLoadListener maps null to NONE.
                loadListener.onLoadCompleted();
            }
        }, null, loadLatch);
    }

    /**
     * The field is read when onFinished runs, so a listener set after construction but before
     * loading finishes is the one called.
     */
    public void setLoadListener(LayerLoadListener listener) {
        // Null becomes NONE, so the load callback can call loadListener without a null check.
        loadListener = null == listener ? LayerLoadListener.NONE : listener;
    }

    private void buildLayers(FeatureCollection featureCollection) {
        // The feature count is logged only for the layer named "area".
        if (StringUtils.isSameString("area", this.name)) {
            Logger.logInfo("poi数量 :" + featureCollection.getFeatures().size());
        }

        HashMap<StyleData.PolygonStyleData, ArrayList<Feature>> styleDataArrayListHashMap = groupByStyle(featureCollection);
        Iterator<Map.Entry<StyleData.PolygonStyleData, ArrayList<Feature>>> iterator = styleDataArrayListHashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<StyleData.PolygonStyleData, ArrayList<Feature>> next = iterator.next();
            ArrayList<Feature> features = next.getValue();
            StyleData.PolygonStyleData key = next.getKey();
            // Group size picks the batch form: one feature uses the single-feature overload of
            // FeatureBatches.create, 2 to 3000 features form one batch, and larger groups are
            // split.
            if (features.size() == 1) {
                layers.add(FeatureBatches.create(this, key, features.get(0)));
            } else if (features.size() <= 3000) {
                layers.add(FeatureBatches.create(this, key, features));
            } else {
                // Split large groups into batches of at most 3000 features.
                int batchCount;
                // Ceiling division. 7000 features give 7000 / 3000 = 2 with remainder 1000, so 3
                // batches; 6000 features give exactly 2.
                if (features.size() % 3000 == 0) {
                    batchCount = features.size() / 3000;
                } else {
                    batchCount = (features.size() / 3000) + 1;
                }

                for (int i = 0; i < batchCount; i++) {
                    // For 7000 features the slices are [0,3000), [3000,6000) and [6000,7000), with
                    // the last end clamped to the list size. Each subList is a view over the
                    // group's list.
                    int end = (i + 1) * 3000;
                    if (end > features.size()) {
                        end = features.size();
                    }
                    layers.add(FeatureBatches.create(this, key, features.subList(i * 3000, end)));
                }
            }
        }
        // Sorting is skipped when there are zero or one batches, since their order cannot change.
        if (layers.size() > 1) {
            Collections.sort(layers, BufferLayer.SORT_BY_PRIORITY);
        }
    }

    @Override
    public int getDrawMode() {
        // Draw mode depends only on the layer name: "frame" and "area" get their own values, and
        // every other name falls back to the base layer.
        if (StringUtils.isSameString(name, "frame")) {
            return 1;
        }

        if (StringUtils.isSameString(name, "area")) {
            return 2;
        }

        return super.getDrawMode();
    }

    /**
     * Returns the latch made in the constructor, or null when no style manager was present.
     */
    public CountDownLatch getLoadLatch() {
        return loadLatch;
    }

    private HashMap<StyleData.PolygonStyleData, ArrayList<Feature>> groupByStyle(FeatureCollection featureCollection) {
        HashMap<StyleData.PolygonStyleData, ArrayList<Feature>> map = new HashMap<>();
        for (Feature feature : featureCollection.getFeatures()) {
            StyleData.PolygonStyleData styleData = context.getStyleManager().getPolygonStyle(name, feature);
            // A feature is dropped when its style is missing or hidden. Below, it is also dropped
            // when its geometry is missing or a Point, so point features never reach a batch.
            if (styleData == null || !styleData.visible) {
                continue;
            }
            Geometry geometry = feature.getGeometry();
            if (geometry == null || geometry instanceof Point) {
                continue;
            }
            // The style object itself is the map key, so features join one group only when their
            // styles are equal under PolygonStyleData's equals and hashCode.
            ArrayList<Feature> features = map.get(styleData);
            if (features == null) {
                features = new ArrayList<>();
                features.add(feature);
                map.put(styleData, features);
            } else {
                features.add(feature);
            }
        }
        return map;
    }

    @Override
    protected void drawContent(GLContext context) {
        if (program == null) {
            return;
        }
        // useProgram precedes setMatrices and the glUniform calls because those write to the
        // program currently in use.
        context.enableDepthTest();
        program.useProgram();
        program.setMatrices(context.getProjectionMatrix(), context.getCamera().getViewMatrix(), transform);
        // Lighting uniforms are re-sent on every draw, so changes to the context's lighting appear
        // on the next frame.
        uploadUniforms();
        for (BufferLayer layer : layers) {
            layer.draw(context);
        }
    }

    private void uploadUniforms() {
        // With no camera lighting the lighting uniforms are not uploaded this frame, and the values
        // already in the program stay in effect.
        RenderStates renderStates = context.getLighting();
        if (renderStates == null) {
            return;
        }
        // Each uniform is written with count 1 from offset 0 of its values array. The light
        // position is three floats and each colour or material is four, matching the shader's vec3
        // and vec4 uniforms.
        GLES20.glUniform3fv(program.lightPosLocation, 1, renderStates.getLightPosition().getValues(), 0);
        GLES20.glUniform4fv(program.ambientMaterialLocation, 1, renderStates.getAmbientMaterial().getValues(), 0);
        GLES20.glUniform4fv(program.ambientLightColorLocation, 1, renderStates.getAmbientLightColor().getValues(), 0);
        GLES20.glUniform4fv(program.diffuseLightColorLocation, 1, renderStates.getDiffuseLightColor().getValues(), 0);
        GLES20.glUniform4fv(program.diffuseMaterialLocation, 1, renderStates.getDiffuseMaterial().getValues(), 0);
    }

    /**
     * Get specified feature from layer by id.
     *
     * @param id
     * @return Feature
     */
    public Feature getFeatureById(String id) {
        // Returns the first feature, in collection order, whose "id" property equals id, or null
        // when none does.
        List<Feature> features = findFeaturesByProperty("id", id);
        return features.isEmpty() ? null : features.get(0);
    }


    /**
     * Find all features with specified value attached to specified key field.
     *
     * @param key
     * @param value
     * @return
     */
    public List<Feature> findFeaturesByProperty(String key, String value) {
        List<Feature> features = new ArrayList<>();
        // Searches the whole merged collection, not the batches. value must not be null because
        // equals is called on it, and a missing property or one holding a non-String value never
        // matches.
        for (Feature feature : this.features.getFeatures()) {
            if (value.equals(feature.getProperties().get(key))) {
                // Each match is returned as a new Feature built from the stored one rather than as
                // the stored instance.
                features.add(new Feature(feature));
            }
        }
        return features;
    }

    /**
     * Find all features which contain the specified point, sort by area.
     *
     * @param coord
     * @return
     */
    public List<Feature> findFeaturesAt(Coordinate coord) {
        List<Feature> features = new ArrayList<>();
        // The point is built through the engine's JTS geometry factory from the coordinate's x and
        // y, so it can be tested directly against feature geometries.
        Point point = MapEngine.GEOMETRY_FACTORY.createPoint(new com.vividsolutions.jts.geom.Coordinate(coord.x, coord.y));
        for (Feature feature : this.features.getFeatures()) {
            // Features without geometry are skipped, as in groupByStyle.
            if (feature.getGeometry() != null && feature.getGeometry().contains(point)) {
                features.add(new Feature(feature));
            }
        }

        // Matches are ordered with Feature.COMPARATOR_AREA before returning.
        Collections.sort(features, Feature.COMPARATOR_AREA);

        return features;
    }


    /**
     * Set color for specified feature.
     *
     * @param id
     * @param color
     */
    public boolean setFeatureColor(@NonNull String id, @ColorInt int color) {
        // Only the first batch found for id is changed. A PolygonBatch is recoloured as a whole,
        // while a StrokeLayer is told which feature id to colour. The method returns true whenever
        // a batch was found.
        BufferLayer layer = findLayer(id);
        if (layer != null) {
            if (layer instanceof PolygonBatch) {
                ((PolygonBatch) layer).setColor(color);
            }
            if (layer instanceof StrokeLayer) {
                ((StrokeLayer) layer).setColor(id, color);
            }
            return true;
        }
        return false;
    }

    /**
     * Looks up the batch holding the given feature and delegates to it.
     *
     * @param id
     */
    public boolean resetFeatureColor(String id) {
        BufferLayer layer = findLayer(id);
        if (layer == null) {
            return false;
        }

        if (layer instanceof PolygonBatch) {
            // The batch's own result is passed through, so false can come either from a missing
            // batch or from the batch itself.
            return ((PolygonBatch) layer).resetColor();
        }
        if (layer instanceof StrokeLayer) {
            return ((StrokeLayer) layer).resetFeatureColor(id);
        }
        return false;
    }

    /**
     * Update colors if dirty.
     */
    public boolean resetAllFeatureColors() {
        // Every batch is reset whatever it reports, and the method always returns true.
        for (BufferLayer layer : layers) {
            if (layer instanceof PolygonBatch) {
                ((PolygonBatch) layer).resetColor();
            }
            if (layer instanceof StrokeLayer) {
                ((StrokeLayer) layer).resetColors();
            }
        }
        return true;
    }

    /**
     * Find layer by feature id.
     *
     * @param id
     * @return
     */
    public BufferLayer findLayer(@NonNull String id) {
        // An empty id returns null before any scan. A PolygonBatch matches by its feature's id, a
        // StrokeLayer matches through hasFeature, and the first match in priority order wins.
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        for (BufferLayer layer : this.layers) {
            if (layer instanceof PolygonBatch) {
                if (id.equals(((PolygonBatch) layer).getFeature().getId())) {
                    return layer;
                }
            } else if (layer instanceof StrokeLayer) {
                StrokeLayer strokeLayer = (StrokeLayer) layer;
                if (strokeLayer.hasFeature(id)) {
                    return strokeLayer;
                }
            }
        }
        return null;
    }

    public LightingShader getProgram() {
        return program;
    }

    /**
     * 根据POIIdList批量设置颜色
     *
     * @param color
     * @param poiIdList
     * @return
     */
    public boolean setColorByIds(int color, String[] poiIdList) {
        // For each PolygonBatch the id list is scanned until its feature's id matches, then it is
        // coloured once and the scan stops. Each StrokeLayer receives the whole list. The method
        // always returns true.
        for (BufferLayer layer : this.layers) {
            if (layer instanceof PolygonBatch) {
                for (String id : poiIdList) {
                    if (StringUtils.isSameString(((PolygonBatch) layer).getFeature().getId(), id)) {
                        ((PolygonBatch) layer).setColor(color);
                        break;
                    }
                }
            }
            if (layer instanceof StrokeLayer) {
                ((StrokeLayer) layer).setColorForIds(color, poiIdList);
            }
        }
        return true;
    }

    /**
     * 根据POIIdMap批量设置颜色
     *
     * @param changedIds
     * @return
     */
    public boolean setColorsByMap(HashMap<String, Integer> changedIds) {
        // changed becomes true when any PolygonBatch's feature id maps to a non-null colour or any
        // StrokeLayer reports a change. An empty map therefore returns false.
        boolean changed = false;
        for (BufferLayer layer : this.layers) {
            if (layer instanceof PolygonBatch) {
                // The null check keeps the unboxing of the Integer colour on the next line from
                // failing for ids missing from the map.
                if (changedIds.get(((PolygonBatch) layer).getFeature().getId()) != null) {
                    ((PolygonBatch) layer).setColor(changedIds.get(((PolygonBatch) layer).getFeature().getId()));
                    changed = true;
                }
            }
            if (layer instanceof StrokeLayer) {
                if (((StrokeLayer) layer).setColorsById(changedIds)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * @param feature
     * @return 这个feature的填充色
     */
    public int getFillColor(Feature feature) {
        // Requires a polygon style for this feature. The style's fillColor is returned as the
        // feature's colour.
        return context.getStyleManager().getPolygonStyle(name, feature).fillColor;
    }

    @Override
    public void release() {
        super.release();
        // Batches are released and the list emptied, so a later draw has nothing to iterate.
        // program is null when there was no style manager, hence the check below.
        for (BufferLayer layer : layers) {
            layer.release();
        }
        layers.clear();
        if (program != null) {
            program.release();
        }
    }
}
