package com.midaza.gl.style;

import android.content.Context;
import android.text.TextUtils;

import com.midaza.gl.model.Feature;
import com.midaza.gl.style.StyleData.MarkerStyleData;
import com.midaza.gl.style.StyleData.PolygonStyleData;
import com.midaza.gl.style.StyleData.TextStyleData;
import com.midaza.gl.style2.FrameStyleConfig;
import com.midaza.gl.style2.PointConfig;
import com.midaza.gl.style2.PointConfig.PointRule;
import com.midaza.gl.style2.PolygonConfig;
import com.midaza.gl.style2.PolygonConfig.PolygonRule;
import com.midaza.gl.style2.StyleConfig;
import com.midaza.gl.style2.StyleConfig2;
import com.midaza.gl.style2.TextConfig;
import com.midaza.gl.style2.TextConfig.TextRule;
import com.midaza.gl.util.FileUtils;
import com.midaza.gl.util.StringUtils;

import java.io.FileNotFoundException;
import java.nio.channels.FileLockInterruptionException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads one style JSON at construction. Every getter tolerates a null config by returning null or
 * a fallback value.
 */
class StyleManager implements StyleProvider {

    private StyleConfig config;


    StyleManager(Context context, String filePath) {
        // Reject an empty path before trying either source.
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("StyleManager : filePath not allow empty");
        }

        String json;
        try {
            // Any exception from the asset read falls through to reading the path as a plain file.
            json = FileUtils.readAsset(context, filePath);
        } catch (Exception e) {
            // not readable as an asset, fall back to the file system
            try {
                json = FileUtils.readFile(filePath);
            } catch (FileNotFoundException e1) {
                throw new IllegalArgumentException("StyleManager : file not found");
            } catch (FileLockInterruptionException e1) {
                throw new RuntimeException("StyleManager : file can not read");
            }
        }

        // Either read can yield null without throwing. Treat that as a failed read rather than
        // parsing nothing.
        if (json == null) {
            throw new IllegalArgumentException("StyleManager : file read failed");
        }

        // Getters below check config for null, so a null result here leaves every lookup returning
        // null or a fallback.
        config = StyleLoader.load(json);
    }

    @Override
    public int getBackgroundColor() {
        // 0xFFFFFF is used only when there is no config. A config that never set a colour returns
        // its own initial -1.
        return config != null ? config.getBackgroundColor() : 0xFFFFFF;
    }

    @Override
    public String getName() {
        return config != null ? config.getName() : "";
    }

    @Override
    public PolygonStyleData getPolygonStyle(String layer, Feature feature) {
        // A null or empty layer, or any name starting with "frame" (e.g. "frame_2"), gets the
        // single frame style. All other layers get a per-feature rule.
        if (!StringUtils.isEmpty(layer) && !layer.startsWith("frame")) {
            return getPolygonStyleForFeature(feature);
        }

        return getFrameStyle();
    }

    private PolygonStyleData getFrameStyle() {
        if (config == null) {
            return null;
        }

        FrameStyleConfig frame = config.getFrameConfig();
        if (frame != null) {
            PolygonStyleData style = new PolygonStyleData();
            style.visible = frame.isVisible();
            style.height = frame.getHeight();
            style.fillColor = frame.getFillColor();
            style.outLineColor = frame.getOutLineColor();
            style.outLineWidth = frame.getOutLineWidth();
            style.enableOutLine = frame.isEnableOutLine();
            return style;
        }

        return null;
    }

    /**
     * Matches a rule from the feature's values for the config's keys, taken in key order. Empty
     * keys and empty values are skipped. Values are also joined with a trailing "_" as the cache
     * key: values "A", "B" give "A_B_". No properties means the default rule.
     */
    private PolygonStyleData getPolygonStyleForFeature(Feature feature) {
        if (feature == null || config == null) {
            return null;
        }

        PolygonConfig polygonConfig = config.getPolygonConfig();
        if (polygonConfig != null) {
            PolygonRule rule = null;
            List<String> keys = polygonConfig.getKeys();
            Map<?, ?> properties = feature.getProperties();
            if (properties == null || properties.isEmpty()) {
                rule = polygonConfig.matchRule(null, "");
            } else {
                StringBuilder keyBuilder = new StringBuilder();
                List<String> values = new ArrayList<>();

                for (String key : keys) {
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    String value = feature.getStringProperty(key);
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }

                    values.add(value);
                    keyBuilder.append(value);
                    keyBuilder.append("_");
                }

                // If no configured key has a value, the list is empty and matchRule returns the
                // default rule.
                rule = polygonConfig.matchRule(values, keyBuilder.toString());
            }

            if (rule != null) {
                PolygonStyleData style = new PolygonStyleData();
                style.visible = rule.isVisible();
                style.height = rule.getHeight();
                style.fillColor = rule.getFillColor();
                style.enableOutLine = rule.isEnableOutLine();
                style.outLineColor = rule.getOutLineColor();
                style.outLineWidth = rule.getOutLineWidth();
                return style;
            }
        }

        return null;
    }

    @Override
    public TextStyleData getTextStyle(String layer, Feature feature) {
		// Only a layer named exactly "areaText" uses the text config. Every other layer, null
		// included, uses the point config.
		if(StringUtils.isSameString("areaText",layer)){
			return getTextStyleForFeature(feature);
		}else{
			return getIconStyleForFeature(feature);
		}
    }

    private TextStyleData getTextStyleForFeature(Feature feature) {
        if (feature == null || config == null) {
            return null;
        }

        TextConfig text = config.getTextConfig();
        if (text != null) {
            TextRule rule = null;
            List<String> keys = text.getKeys();
            Map<?, ?> properties = feature.getProperties();
            if (properties == null || properties.isEmpty()) {
                rule = text.matchRule(null, "");
            } else {
                StringBuilder keyBuilder = new StringBuilder();
                List<String> values = new ArrayList<>();

                for (String key : keys) {
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    String value = feature.getStringProperty(key);
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }

                    values.add(value);
                    keyBuilder.append(value);
                    keyBuilder.append("_");
                }

                rule = text.matchRule(values, keyBuilder.toString());
            }

            if (rule != null) {
                TextStyleData style = new TextStyleData();
                style.visible = rule.isVisible();
                style.textSize = rule.getTextSize();
                style.type = rule.getType();
                style.baseUrl = rule.getBaseUrl();
                style.textField = rule.getTextField();
                style.iconField = rule.getIconField();
                style.iconWidth = rule.getIconWidth();
                style.iconHeight = rule.getIconHeight();
                style.backgroundColor = rule.getBackgroundColor();
                style.foregroundColor = rule.getForegroundColor();
                style.outLineEnabled = rule.isOutLineEnabled();
                style.outLineColor = rule.getOutLineColor();
                style.outLineWidth = rule.getOutLineWidth();
                style.localIcon = rule.getLocalIcon();
                style.anchorX = rule.getAnchorX();
                style.anchorY = rule.getAnchorY();
                return style;
            }
        }

        return null;
    }

    /**
     * Fills only the icon-related fields. textSize, colours and outline stay at TextStyleData
     * defaults (0 or false), and textField stays "display".
     */
    private TextStyleData getIconStyleForFeature(Feature feature) {
        if (feature == null || config == null) {
            return null;
        }

        PointConfig text = config.getPointConfig();
        if (text != null) {
            PointRule rule = null;
            List<String> keys = text.getKeys();
            Map<?, ?> properties = feature.getProperties();
            if (properties == null || properties.isEmpty()) {
                rule = text.matchRule(null, "");
            } else {
                StringBuilder keyBuilder = new StringBuilder();
                List<String> values = new ArrayList<>();

                for (String key : keys) {
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    String value = feature.getStringProperty(key);
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }

                    values.add(value);
                    keyBuilder.append(value);
                    keyBuilder.append("_");
                }

                rule = text.matchRule(values, keyBuilder.toString());
            }

            if (rule != null) {
                TextStyleData style = new TextStyleData();

                style.visible = rule.isVisible();
                style.type = rule.getType();
                style.baseUrl = rule.getBaseUrl();
                style.iconField = rule.getIconField();
                style.iconWidth = rule.getIconWidth();
                style.iconHeight = rule.getIconHeight();
                style.localIcon = rule.getLocalIcon();
                style.anchorX = rule.getAnchorX();
                style.anchorY = rule.getAnchorY();
                return style;
            }
        }

        return null;
    }

    /**
     * Values are looked up per layer name. Null is returned when there is no config or no marker
     * section.
     */
    @Override
    public MarkerStyleData getMarkerStyle(String layer) {
        if (config == null) {
            return null;
        }

        StyleConfig2 marker = config.getMarkerConfig();
        if (marker != null) {
            MarkerStyleData style = new MarkerStyleData();
            style.color = marker.getColor(layer);
            style.width = marker.getWidth(layer);
            style.height = marker.getHeight(layer);
            style.iconName = marker.getImage(layer);
            return style;
        }

        return null;
    }

}
