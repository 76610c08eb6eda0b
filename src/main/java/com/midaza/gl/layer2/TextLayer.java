/*
 * Builds text labels from a set of feature collections and draws them with a texture shader whose
 * alpha is scaled by an opacity uniform. The constructor merges the collections, keeps only
 * features whose style passes a chain of checks, and sorts the labels with
 * LabelManager.ORDER_COMPARATOR. drawContent hands each label the shared program and calls its
 * update. updateProperty changes a label's text by replacing the label, and release disposes every
 * label and then the program.
 */
package com.midaza.gl.layer2;

import com.midaza.gl.GLContext;
import com.midaza.gl.layer.LabelManager;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.render.feature.TextLabel;
import com.midaza.gl.render.texture.TextureLoader;
import com.midaza.gl.shader.TextureProgram;
import com.midaza.gl.style.StyleProvider;
import com.midaza.gl.style.StyleData.TextStyleData;
import com.midaza.gl.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextLayer extends BaseLayer {

    private FeatureCollection features;
    private final TextureLoader textureLoader;
    /**
     * Kept in LabelManager.ORDER_COMPARATOR order; the constructor and updateProperty both sort
     * again after changing it.
     */
    private List<TextLabel> items = new ArrayList<>();
    private TextureProgram program;

    public TextLayer(GLContext context, IBitmapLoader bitmapLoader, String name, FeatureCollection... features) {
        super(context, name);

        this.features = FeatureCollection.fromMultiFeatureCollection(features);
        // 创建一个textureLoader
        this.textureLoader = new TextureLoader(context.getContext(), bitmapLoader);

        // Filter order: a feature with no text style is dropped. In a layer named areaText, a
        // feature is kept only if its text field is non-empty, checked before renderability.
        // Otherwise it must be renderable; LOCAL style types are then kept outright, and all other
        // types need a non-empty icon field.
        for (Feature feature : this.features.getFeatures()) {
            TextStyleData style = context.getStyleManager().getTextStyle(this.name, feature);
            if (style == null) {
                continue;
            }

            // areaText 过滤掉无 textField 的 label
            if (name.equals(("areaText"))) {
                if (!StringUtils.isEmpty(feature.getStringProperty(style.textField))) {
                    items.add(new TextLabel(this, style, feature));
                }
                continue;
            }

            // 判断是否渲染, 若不需要渲染, 直接排除
            if (!style.isRenderable()) {
                continue;
            }

            // Compares the style type with the string form of the LOCAL source type.
            if (StringUtils.isSameString(style.type, StyleProvider.SourceType.LOCAL.toString())) {
                items.add(new TextLabel(this, style, feature));
                continue;
            }


            if (StringUtils.isEmpty(feature.getStringProperty(style.iconField))) {
                continue;
            }

            items.add(new TextLabel(this, style, feature));
        }
        Collections.sort(items, LabelManager.ORDER_COMPARATOR);

        // The fragment stage keeps the texture's colour and multiplies its alpha by u_Opacity.
        program = new TextureProgram("" +
                "uniform mat4 viewMatrix;\n" +
                "uniform mat4 projectionMatrix;\n" +
                "uniform mat4 modelMatrix;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_TextureCoordinates;\n" +
                "varying vec2 v_TextureCoordinates;\n" +
                "void main()\n" +
                "{\n" +
                "    v_TextureCoordinates = a_TextureCoordinates;\n" +
                "    gl_Position = projectionMatrix * viewMatrix * modelMatrix * a_Position;\n" +
                "}",
                "" +
                        "precision mediump float;\n" +
                        "uniform sampler2D u_TextureUnit;\n" +
                        "uniform float u_Opacity;\n" +
                        "varying vec2 v_TextureCoordinates;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    vec4 textureColor = texture2D(u_TextureUnit, v_TextureCoordinates);\n" +
                        "    float textureOpacity = textureColor.w;\n" +
                        "    gl_FragColor = vec4(textureColor.x,textureColor.y,textureColor.z,textureOpacity * u_Opacity);\n" +
                        "}"
        );
    }

    @Override
    protected void drawContent(GLContext context) {
        // Above a camera pitch of 110, no label is updated this frame.
        if (context.getCamera().getPitch() > 110) {
            return;
        }
        context.disableDepthTest();
        program.useProgram();

        for (TextLabel item : items) {
            // Each label is given the shared program before its update call.
            item.setProgram(program);
            item.update(context);
        }
    }


    public TextureLoader getTextureLoader() {
        return textureLoader;
    }

    /**
     * Returns the list itself, so changes made through it affect drawing and lookups.
     */
    public List<TextLabel> getItems() {
        return items;
    }

    /**
     * Returns the first label whose feature id matches; an empty id or no match gives null.
     */
    public TextLabel findById(String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        for (TextLabel label : items) {
            Feature f = label.getFeature();
            if (f == null) {
                continue;
            }
            if (StringUtils.isSameString(f.getId(), id)) {
                return label;
            }
        }
        return null;
    }

    public boolean updateProperty(String id, String propertyValue) {
        TextLabel label = findById(id);
        if (label == null) {
            return false;
        }

        Feature f = label.getFeature();
        if (f == null) {
            return false;
        }

        // The style is looked up again from the current feature, not taken from the label. A
        // missing or invisible style, or a text value equal to the current one, returns false with
        // nothing changed.
        TextStyleData style = context.getStyleManager().getTextStyle(this.name, f);
        if (style == null || !style.visible) {
            return false;
        }

        if (StringUtils.isSameString(f.getStringProperty(style.textField), propertyValue)) {
            return false;
        }


        // 1) update properties
        f.getProperties().put(style.textField, propertyValue);

        // 2) remove and dispose old label
        items.remove(label);
        // The replacement label is built from the feature after its text property is updated, so
        // it carries the new value.
        label.dispose();

        // 3) add new label
        items.add(new TextLabel(this, style, f, true));

        // 4) resort items
        Collections.sort(items, LabelManager.ORDER_COMPARATOR);

        // True only when a label was replaced.
        return true;
    }

    @Override
    public void release() {
        super.release();

        // Each label is disposed before the program it was handed is released.
        for (TextLabel i : items) {
            i.dispose();
        }
        program.release();
    }
}
