/*
 * Builds and draws outline geometry for features whose polygon style is visible and has outlines
 * enabled. At construction the feature collections are merged, the features become drawable
 * children, and a colour-only shader is compiled. Each frame the shared program and model matrix
 * are set once, then the program is handed to every child just before it draws. A layer named
 * "areaLine" merges features that share outline height, width and colour into one OutlineLayer per
 * group, while any other name gets one LineBatch per feature. release frees the base layer, the
 * program and every child.
 */
package com.midaza.gl.layer2;

import com.midaza.gl.GLContext;
import com.midaza.gl.render.feature.LineBatch;
import com.midaza.gl.render.feature.OneShotLayer;
import com.midaza.gl.render.feature.OutlineLayer;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.shader.LightingShader;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaLineLayer extends BaseLayer {
    /**
     * Filled once by buildLayers. On the areaLine path children are added in HashMap iteration
     * order, so their relative draw order is not defined.
     */
    private List<OneShotLayer> layers = new ArrayList<>();
    /**
     * Compiled in initProgram and shared by all children, each of which receives it through
     * setProgram right before drawing.
     */
    private LightingShader program;
    /**
     * The model matrix passed to setMatrices on each draw.
     */
    private Matrix4 modelMatrix = null;

    public AreaLineLayer(GLContext context, String name, FeatureCollection... featureCollections) {
        this(context, name, 0, featureCollections);
    }

    /**
     * @param context           GL context.
     * @param name              Layer name.
     * @param transformZ        Z-transform.
     * @param featureCollection FeatureCollection
     */
    public AreaLineLayer(GLContext context, String name, float transformZ, FeatureCollection... featureCollection) {
        super(context, name, transformZ);
        FeatureCollection features = FeatureCollection.fromMultiFeatureCollection(featureCollection);
        // Children are built before the program exists, which works because they only receive the
        // program inside drawContent.
        buildLayers(features);
        initProgram();
    }

    private boolean isAreaLine() {
        return StringUtils.isSameString(this.name, "areaLine");
    }

    private void buildLayers(FeatureCollection featureCollection) {
        // The two branches filter differently: only the grouped path also skips features with no
        // geometry or a Point geometry, and only it merges features into shared children.
        if (isAreaLine()) {
            Map<StyleKey, List<Feature>> map = new HashMap<>();
            for (Feature feature : featureCollection.getFeatures()) {
                StyleData.PolygonStyleData styleData = context.getStyleManager().getPolygonStyle(name, feature);
                if (styleData == null || !styleData.visible || !styleData.enableOutLine) {
                    continue;
                }
                Geometry geometry = feature.getGeometry();
                if (geometry == null || geometry instanceof Point) {
                    continue;
                }
                // Styles that agree on height, outline width and outline colour give equal keys.
                // For example, ten features with height 0, width 2 and the same outline colour
                // become one OutlineLayer instead of ten children.
                StyleKey key = new StyleKey(styleData);
                if (map.containsKey(key)) {
                    map.get(key).add(feature);
                } else {
                    List<Feature> features = new ArrayList<>();
                    features.add(feature);
                    map.put(key, features);
                }
            }

            for (Map.Entry<StyleKey, List<Feature>> entry : map.entrySet()) {
                StyleKey key = entry.getKey();
                List<Feature> features = entry.getValue();
                layers.add(new OutlineLayer(this, key, features));
            }
        } else {
            for (Feature feature : featureCollection.getFeatures()) {
                StyleData.PolygonStyleData styleData = context.getStyleManager().getPolygonStyle(name, feature);
                if (styleData == null || !styleData.visible || !styleData.enableOutLine) {
                    continue;
                }
                // Every feature that passes the style check gets its own batch, so n visible
                // outlined features give n children and n draw calls per frame.
                layers.add(new LineBatch(this, new StyleKey(styleData), feature));
            }
        }
    }

    private void initProgram() {
        // The vertex shader passes each vertex colour through unchanged and places the vertex with
        // projection × view × model. The fragment shader writes that colour as is, so no lighting
        // or opacity is applied here.
        program = new LightingShader(
                "uniform mat4 viewMatrix;\n" +
                        "uniform mat4 projectionMatrix;\n" +
                        "uniform mat4 modelMatrix;\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec4 a_Color;\n" +
                        "varying vec4 v_Color;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    v_Color = a_Color;\n" +
                        "    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n" +
                        "}",

                "precision mediump float; \n" +
                        "varying vec4 v_Color;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_FragColor = v_Color;\n" +
                        "}"
        );
        // A depth of zero reuses the context's identity matrix. Any other depth becomes a z
        // translation.
        modelMatrix = (depth == 0 ? context.getIdentityMatrix() : new Matrix4().translate(0, 0, depth));
    }

    @Override
    public int getDrawMode() {
        // Fixed draw mode for this layer, whatever its name.
        return 4;
    }

    @Override
    protected void drawContent(GLContext context) {
        // Outline fragments are depth-tested against whatever earlier draws wrote to the depth
        // buffer.
        context.enableDepthTest();
        program.useProgram();
        // useProgram must come first because uniform uploads such as these matrices go to the
        // program currently in use.
        program.setMatrices(context.getProjectionMatrix(), context.getCamera().getViewMatrix(), modelMatrix);
        for (OneShotLayer lineLayer : layers) {
            // Every child receives the same program each frame, immediately before its own draw
            // call.
            lineLayer.setProgram(program);
            lineLayer.draw(context);
        }
    }

    @Override
    public void release() {
        super.release();
        program.release();
        for (OneShotLayer lineLayer : layers) {
            lineLayer.release();
        }
    }

    /**
     * Batch key built from height, outLineWidth and outLineColor, stored as height, lineWidth and
     * colorKey.
     */
    static public class StyleKey {
        /**
         * These three fields are the key's whole identity: equals compares exactly them, so other
         * style attributes such as fill colour never split a group.
         */
        public final float height;
        public final float lineWidth;
        public final int colorKey;

        public StyleKey(StyleData.PolygonStyleData geometryStyleData) {
            height = geometryStyleData.height;
            lineWidth = geometryStyleData.outLineWidth;
            colorKey = geometryStyleData.outLineColor;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof StyleKey)) {
                return false;
            }

            StyleKey other = (StyleKey) obj;
            // Float.compare treats 0.0f and -0.0f as different and NaN as equal to itself, which
            // keeps equals reflexive and usable as a HashMap key test.
            if (Float.compare(other.height, height) != 0) {
                return false;
            }
            if (Float.compare(other.lineWidth, lineWidth) != 0) {
                return false;
            }
            return this.colorKey == other.colorKey;
        }

        @Override
        public int hashCode() {
            // Both zeros hash to 0. This stays consistent with equals, which only equates
            // identical float values. For example, height 1.0f contributes 0x3F800000.
            int hashCode = height != 0 ? Float.floatToIntBits(height) : 0;
            // Worked example: height 1.0f and lineWidth 2.0f (bits 0x40000000) give 31 ×
            // 0x3F800000 + 0x40000000, and colorKey is then mixed in the same way. The int
            // arithmetic may wrap, which does not affect hashing.
            hashCode = 31 * hashCode + (lineWidth != 0 ? Float.floatToIntBits(lineWidth) : 0);
            hashCode = 31 * hashCode + colorKey;
            return hashCode;
        }
    }
}
