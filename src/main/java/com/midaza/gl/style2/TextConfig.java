/*
 * Parses the text-label section of a style JSON into a default rule and an ordered list of keyed
 * rules, then picks a rule for a feature's property values. Colours in "default" go through
 * Android's Color.parseColor inside try blocks, falling back to 0 when parsing throws. Colours in
 * keyed rules go through ColorUtils.parseColorOrDefault, falling back to the default rule's
 * colours. Keyed rules inherit any omitted field from the default rule, and matched rules are
 * cached by the caller's joined value string.
 */
package com.midaza.gl.style2;

import android.graphics.Color;
import android.text.TextUtils;

import com.midaza.gl.util.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextConfig {
    private List<String> keys;
    private List<TextRule> rules;
    private HashMap<String, TextRule> ruleCache;
    /**
     * Null until load runs with a non-null object, and returned for any unmatched or empty input.
     */
    private TextRule defaultRule;

    public TextConfig() {
        reset();
    }

    public TextConfig(JSONObject obj) {
        this();
        load(obj);
    }

    /**
     * Empties the shared collections in place, so lists handed out by getKeys are cleared and
     * refilled on reload.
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
     * A null object returns before reset, leaving the previous rules active.
     */
    public void load(JSONObject obj) {
        if (obj == null) {
            return;
        }

        reset();

        final String dflt = "default";
        final String visible = "visible";
        final String textSize = "textSize";
        final String type = "type";
        final String baseUrl = "baseUrl";
        final String textField = "textField";
        final String iconField = "iconField";
        final String iconWidth = "iconWidth";
        final String iconHeight = "iconHeight";
        // JSON key spellings differ from the field names: "backGroundColor" and "foreGroundColor"
        // for the colours, and "enableOutLine" for outLineEnabled.
        final String backgroundColor = "backGroundColor";
        final String foregroundColor = "foreGroundColor";
        final String outLineEnabled = "enableOutLine";
        final String outLineColor = "outLineColor";
        final String outLineWidth = "outLineWidth";

        // Built even without a "default" object, in which case it keeps the TextRule field values,
        // such as textSize 10 and empty field names.
        defaultRule = new TextRule();
        JSONObject json = obj.optJSONObject(dflt);
        if (json != null) {
            // When "default" exists, missing entries get visible true, textSize 14, iconField
            // "logo" and textField "display", not the field initialisers.
            defaultRule.visible = json.optBoolean(visible, true);
            defaultRule.textSize = json.optInt(textSize, 14);
            defaultRule.type = json.optString(type, "none");
            defaultRule.baseUrl = json.optString(baseUrl);
            defaultRule.iconField = json.optString(iconField, "logo");
            defaultRule.textField = json.optString(textField, "display");
            defaultRule.iconWidth = json.optInt(iconWidth, 15);
            defaultRule.iconHeight = json.optInt(iconHeight, 15);
            defaultRule.localIcon = json.optString("localIcon", "");
            defaultRule.anchorX = (float) json.optDouble("anchor_x", 0.5f);
            defaultRule.anchorY = (float) json.optDouble("anchor_y", 0.5f);

            // A missing key gives an empty string, which Color.parseColor rejects. Both colours
            // share one try, so if either parse throws, both end up 0. For example, a valid
            // background with a bad foreground still leaves the background 0.
            try {
                defaultRule.backgroundColor = Color.parseColor(json.optString(backgroundColor));
                defaultRule.foregroundColor = Color.parseColor(json.optString(foregroundColor));
            } catch (Exception e) {
                e.printStackTrace();
                defaultRule.backgroundColor = 0;
                defaultRule.foregroundColor = 0;
            }

            // optBoolean without a fallback makes the outline off unless "enableOutLine" is true.
            defaultRule.outLineEnabled = json.optBoolean(outLineEnabled);
            if (defaultRule.outLineEnabled) {
                // If the outline colour fails to parse, the width is reset to 0 too, even when the
                // JSON gave one.
                try {
                    defaultRule.outLineColor = Color.parseColor(json.optString(outLineColor));
                    defaultRule.outLineWidth = (float) json.optDouble(outLineWidth, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    defaultRule.outLineColor = 0;
                    defaultRule.outLineWidth = 0;
                }
            }
        }

        final String style = "style";
        final String key = "key";
        final String values = "values";

        // Without "style", only the default rule exists and matchRule always returns it.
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

                TextRule r = new TextRule();
                JSONArray items = ext.optJSONArray(key);
                // A rule without a "key" array gets no keys and is never matched.
                for (int j=0;items != null && j<items.length();j++) {
                    String keyItem = items.optString(j);
                    if (!TextUtils.isEmpty(keyItem)) {
                        r.keys.add(keyItem);
                    }
                }

                // Every omitted field inherits from the default rule. For example, a default
                // textSize of 14 and a rule without textSize gives 14.
                r.visible = ext.optBoolean(visible, defaultRule.visible);
                r.textSize = ext.optInt(textSize, defaultRule.textSize);
                r.type = ext.optString(type, defaultRule.type);
                r.baseUrl = ext.optString(baseUrl, defaultRule.baseUrl);
                r.iconField = ext.optString(iconField, defaultRule.iconField);
                r.textField = ext.optString(textField, defaultRule.textField);
                r.iconWidth = ext.optInt(iconWidth, defaultRule.iconWidth);
                r.iconHeight = ext.optInt(iconHeight, defaultRule.iconHeight);

                // A bad or missing colour here falls back to the default rule's colour rather than
                // 0.
                r.backgroundColor = ColorUtils.parseColorOrDefault(ext.optString(backgroundColor), defaultRule.backgroundColor);
                r.foregroundColor = ColorUtils.parseColorOrDefault(ext.optString(foregroundColor), defaultRule.foregroundColor);

                r.outLineEnabled = ext.optBoolean(outLineEnabled, defaultRule.outLineEnabled);

                r.localIcon = ext.optString("localIcon", defaultRule.localIcon);

                r.anchorX = (float) (ext.optDouble("anchor_x", defaultRule.anchorX));
                r.anchorY = (float) (ext.optDouble("anchor_y", defaultRule.anchorY));

                // Outline width and colour are read only when the rule enables the outline. A rule
                // with the outline off keeps width 0 and colour 0 whatever the default says.
                if (r.outLineEnabled) {
                    r.outLineWidth = (float) ext.optDouble(outLineWidth, defaultRule.outLineWidth);
                    r.outLineColor = ColorUtils.parseColorOrDefault(ext.optString(outLineColor), defaultRule.outLineColor);
                }

                rules.add(r);
            }
        }
    }

    public List<String> getKeys() {
        return keys;
    }

    /**
     * Value order outranks rule order: the first value that any rule lists picks that rule, which
     * is then cached under the caller's key. Null or empty values skip the cache and give the
     * default rule, and misses are not cached.
     */
    public TextRule matchRule(List<String> values, String key) {
        if (values == null || values.isEmpty()) {
            return defaultRule;
        }

        TextRule r = ruleCache.get(key);
        if (r == null) {
            for (String value : values) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }

                for (TextRule rx : rules) {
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
     * Field values here apply only when the JSON has no "default" object. Otherwise load
     * overwrites them.
     */
    public class TextRule {
        private List<String> keys = new ArrayList<>();
        private boolean visible = true;
        private int textSize = 10;

        private String type = "";
        private String baseUrl = "";

        private String iconField = "";
        private String textField = "";

        private int iconWidth = 15;
        private int iconHeight = 15;

        private int backgroundColor = 0;
        private int foregroundColor = 0;

        private boolean outLineEnabled = false;
        private int outLineColor = 0;
        private float outLineWidth = 0;

        private String localIcon = "";
        private float anchorX = 0.5f;
        private float anchorY = 0.5f;

        TextRule() {

        }

        public boolean isVisible() {
            return visible;
        }

        public int getTextSize() {
            return textSize;
        }

        public String getType() {
            return type;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getIconField() {
            return iconField;
        }

        public String getTextField() {
            return textField;
        }

        public int getIconWidth() {
            return iconWidth;
        }

        public int getIconHeight() {
            return iconHeight;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public int getForegroundColor() {
            return foregroundColor;
        }

        public boolean isOutLineEnabled() {
            return outLineEnabled;
        }

        public int getOutLineColor() {
            return outLineColor;
        }

        public float getOutLineWidth() {
            return outLineWidth;
        }

        public String getLocalIcon() {
            return localIcon;
        }

        public float getAnchorX() {
            return anchorX;
        }

        public float getAnchorY() {
            return anchorY;
        }
    }
}
