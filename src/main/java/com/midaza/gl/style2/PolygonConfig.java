/*
 * Parses the polygon section of a style JSON into a default rule and an ordered list of keyed
 * rules, then picks a fill and outline rule for a feature's property values. Colours go through
 * ColorUtils.parseColorOrDefault with a fallback instead of throwing. Keyed rules inherit omitted
 * fields from the default rule, and matched rules are cached by the caller's joined value string.
 */
package com.midaza.gl.style2;

import android.text.TextUtils;

import com.midaza.gl.util.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolygonConfig {
    private List<String> keys;
    private List<PolygonRule> rules;
    private HashMap<String, PolygonRule> ruleCache;
    /**
     * Null until load runs with a non-null object, so matchRule can return null before that.
     */
    private PolygonRule defaultRule;

    public PolygonConfig() {
        reset();
    }

    public PolygonConfig(JSONObject obj) {
        this();
        load(obj);
    }

    /**
     * Clears the collections in place, so a list obtained from getKeys earlier is emptied and
     * refilled by the next load.
     */
    private void reset() {
        defaultRule = null;

        if (rules == null) {
            rules = new ArrayList<>();
        } else {
            rules.clear();
        }

        if (keys == null) {
            keys = new ArrayList<>();
        } else {
            keys.clear();
        }

        if (ruleCache == null) {
            ruleCache = new HashMap<>();
        } else {
            ruleCache.clear();
        }
    }

    /**
     * A null object returns before reset and keeps the previous rules.
     */
    public void load(JSONObject obj) {
        if (obj == null) {
            return;
        }

        reset();

        final String dflt = "default";
        final String visible = "visible";
        final String height = "height";
        final String fillColor = "fillColor";
        final String enableOutLine = "enableOutLine";
        final String outLineColor = "outLineColor";
        final String outLineWidth = "outLineWidth";

        JSONObject json = obj.optJSONObject(dflt);
        defaultRule = new PolygonRule();
        if (json != null) {
            // Unlike the point section, a "default" object without "visible" still yields visible
            // true.
            defaultRule.visible = json.optBoolean(visible, true);
            defaultRule.height = (float) json.optDouble(height, 0);
            defaultRule.fillColor = ColorUtils.parseColorOrDefault(json.optString(fillColor), 0xFFFFFF);
            defaultRule.enableOutLine = json.optBoolean(enableOutLine, false);
            // Outline colour and width are read only when the outline is enabled. Otherwise they
            // keep the field values 0 and 1.0 even if the JSON gives them.
            if (defaultRule.enableOutLine) {
                defaultRule.outLineColor = ColorUtils.parseColorOrDefault(json.optString(outLineColor), 0);
                defaultRule.outLineWidth = (float) json.optDouble(outLineWidth, 1.0f);
            }
        }

        final String style = "style";
        final String key = "key";
        final String values = "values";

        // Without "style", no keys or rules exist and every match returns the default.
        json = obj.optJSONObject(style);
        if (json == null) {
            return;
        }

        JSONArray array = json.optJSONArray("keys");
        if (array != null) {
            for (int i=0;i<array.length();i++) {
                String k = array.optString(i);
                if (!TextUtils.isEmpty(k)) {
                    keys.add(k);
                }
            }
        }

        array = json.optJSONArray(values);
        if (array != null) {
            for (int i=0;i<array.length();i++) {
                JSONObject ext = array.optJSONObject(i);
                if (ext == null) {
                    continue;
                }

                PolygonRule r = new PolygonRule();
                JSONArray items = ext.optJSONArray(key);
                // Entries lacking a "key" array add a rule that nothing can match.
                for (int j=0;items != null && j<items.length();j++) {
                    String keyItem = items.optString(j);
                    if (!TextUtils.isEmpty(keyItem)) {
                        r.keys.add(keyItem);
                    }
                }

                // Omitted fields inherit from the default rule. For example, a default height of
                // 12 and a rule without height gives 12.
                r.visible = ext.optBoolean(visible, defaultRule.visible);
                r.height = (float) ext.optDouble(height, defaultRule.height);
                r.fillColor = ColorUtils.parseColorOrDefault(ext.optString(fillColor), defaultRule.fillColor);
                r.enableOutLine = ext.optBoolean(enableOutLine, defaultRule.enableOutLine);
                // A rule may enable the outline even when the default did not. Its fallbacks are
                // then the default rule's untouched values, colour 0 and width 1.0.
                if (r.enableOutLine) {
                    r.outLineColor = ColorUtils.parseColorOrDefault(ext.optString(outLineColor), defaultRule.outLineColor);
                    r.outLineWidth = (float) ext.optDouble(outLineWidth, defaultRule.outLineWidth);
                }

                rules.add(r);
            }
        }
    }

    public List<String> getKeys() {
        return keys;
    }

    /**
     * Tries each value in order against the rules in order and returns the first rule whose keys
     * contain it. Only such matches are cached under the caller's key. Null or empty values and
     * unmatched input return the default rule.
     */
    public PolygonRule matchRule(List<String> values, String key) {
        if (values == null || values.isEmpty()) {
            return defaultRule;
        }

        PolygonRule r = ruleCache.get(key);
        if (r == null) {
            for (String value : values) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }

                for (PolygonRule rx : rules) {
                    if (rx != null && rx.keys.contains(value)) {
                        ruleCache.put(key, rx);
                        return rx;
                    }
                }
            }

            return defaultRule;
        }

        return r;
    }

    /**
     * Field initialisers are the values a rule has when the JSON omits "default".
     */
    public class PolygonRule {
        private List<String> keys = new ArrayList<>();
        private boolean visible = true;
        private float height = 0;
        private int fillColor = 0xFFFFFF;

        private boolean enableOutLine = false;
        private int outLineColor = 0;
        private float outLineWidth = 1.0f;

        PolygonRule() {

        }

        public boolean isVisible() {
            return visible;
        }

        public float getHeight() {
            return height;
        }

        public int getFillColor() {
            return fillColor;
        }

        public boolean isEnableOutLine() {
            return enableOutLine;
        }

        public int getOutLineColor() {
            return outLineColor;
        }

        public float getOutLineWidth() {
            return outLineWidth;
        }
    }
}
