/*
 * Parses the point or icon section of a style JSON into a default rule plus an ordered list of
 * keyed rules, and picks a rule for a feature's property values. load reads "default" first so
 * that each rule under "style.values" can inherit any field it omits. "style.keys" lists which
 * feature properties callers should read. matchRule checks values in order against rules in order
 * and remembers matches by the caller's joined string.
 */
package com.midaza.gl.style2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointConfig {
    /**
     * Property names from "style.keys" with empty entries dropped. getKeys hands out this same
     * list, so a later load clears and refills what callers hold.
     */
    private List<String> keys;
    private List<PointRule> rules;
    /**
     * Maps the caller's joined value string to the rule it matched. Only successful matches are
     * stored, so combinations that fall back to the default rescan the rules on every call.
     */
    private HashMap<String, PointRule> ruleCache;
    /**
     * Null until load runs with a non-null object. It is returned for any unmatched or empty
     * input.
     */
    private PointRule defaultRule;

    public PointConfig() {
        reset();
    }

    public PointConfig(JSONObject obj) {
        this();
        load(obj);
    }

    /**
     * Clears the existing collections in place rather than replacing them, so a reload starts
     * empty and drops stale cache entries.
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
     * A null object returns before reset, leaving any earlier configuration in place.
     */
    public void load(JSONObject obj) {
        if (obj == null) {
            return;
        }

        reset();

        final String dflt = "default";
        final String visible = "visible";
        final String type = "type";
        final String baseUrl = "baseUrl";
        final String iconField = "iconField";
        final String iconWidth = "iconWidth";
        final String iconHeight = "iconHeight";

        // Built even when "default" is missing, in which case it keeps the PointRule field values
        // (visible true, type "", 15 by 15). If "default" exists but lacks "visible", optBoolean
        // without a fallback makes it false.
        defaultRule = new PointRule();
        JSONObject json = obj.optJSONObject(dflt);
        if (json != null) {
            defaultRule.visible = json.optBoolean(visible);
            defaultRule.type = json.optString(type, "none");
            defaultRule.baseUrl = json.optString(baseUrl);
            defaultRule.iconField = json.optString(iconField);
            defaultRule.iconWidth = json.optInt(iconWidth, 15);
            defaultRule.iconHeight = json.optInt(iconHeight, 15);
            defaultRule.localIcon = json.optString("localIcon", "");
            defaultRule.anchorX = (float) json.optDouble("anchor_x", 0.5f);
            defaultRule.anchorY = (float) json.optDouble("anchor_y", 0.5f);
        }

        final String style = "style";
        final String key = "key";
        final String values = "values";

        // Without a "style" object, keys and rules stay empty, so matchRule can only ever return
        // the default rule.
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

                PointRule r = new PointRule();
                JSONArray items = ext.optJSONArray(key);
                // A rule without a "key" array gets no keys and can never be matched.
                for (int j=0;items != null && j<items.length();j++) {
                    String keyItem = items.optString(j);
                    if (!TextUtils.isEmpty(keyItem)) {
                        r.keys.add(keyItem);
                    }
                }

                // Each missing field inherits the default rule's value. For example, a default
                // iconWidth of 20 and a rule without iconWidth gives 20.
                r.visible = ext.optBoolean(visible, defaultRule.visible);
                r.type = ext.optString(type, defaultRule.type);
                r.baseUrl = ext.optString(baseUrl, defaultRule.baseUrl);
                r.iconField = ext.optString(iconField, defaultRule.iconField);
                r.iconWidth = ext.optInt(iconWidth, defaultRule.iconWidth);
                r.iconHeight = ext.optInt(iconHeight, defaultRule.iconHeight);

                r.localIcon = ext.optString("localIcon", defaultRule.localIcon);
                r.anchorX = (float) ext.optDouble("anchor_x", defaultRule.anchorX);
                r.anchorY = (float) ext.optDouble("anchor_y", defaultRule.anchorY);

                rules.add(r);
            }
        }
    }

    public List<String> getKeys() {
        return keys;
    }

    /**
     * Value order outranks rule order. With values ["shop","food"], rule A keyed "food" and rule B
     * keyed "shop", B wins because "shop" is tried first, and it is cached under "shop_food_".
     */
    public PointRule matchRule(List<String> values, String key) {
        if (values == null || values.isEmpty()) {
            return defaultRule;
        }

        // The cache is consulted only after the empty check, so null or empty values never read or
        // write it.
        PointRule r = ruleCache.get(key);
        if (r == null) {
            for (String value : values) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }

                for (PointRule rx : rules) {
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
     * Inner class whose fields are set only by load through direct access. Its getters expose them
     * read-only.
     */
    public class PointRule {
        private List<String> keys = new ArrayList<>();
        private boolean visible = true;

        private String type = "";
        private String baseUrl = "";

        private String iconField = "";

        private int iconWidth = 15;
        private int iconHeight = 15;

        private String localIcon = "";
        private float anchorX = 0.5f;
        private float anchorY = 0.5f;

        PointRule() {

        }

        public boolean isVisible() {
            return visible;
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

        public int getIconWidth() {
            return iconWidth;
        }

        public int getIconHeight() {
            return iconHeight;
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
