/*
 * Parses a JSON marker style set (a "default" object plus a "style" array of named entries) into
 * entries that the getters look up by name. load rebuilds all state through reset. Each array
 * entry fills an absent width, height, color or image from the default entry, so the default is
 * parsed first. findStyle resolves a name to the first matching entry, remembers that match for
 * repeated lookups, and otherwise falls back to the default entry.
 */
package com.midaza.gl.style2;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarkerConfig {
  private List<StyleEntry> styles;
  private StyleEntry defaultStyle;
  /**
   * Holds the last entry matched by findStyle; reset clears it so a lookup after a reload never
   * returns an entry from the old list.
   */
  private StyleEntry lastStyle;

  public MarkerConfig() {
    reset();
  }

  public MarkerConfig(JSONObject jsonObject) {
    this();
    load(jsonObject);
  }

  public void load(JSONObject jsonObject) {
    // A null object leaves the current styles untouched rather than clearing them.
    if (jsonObject == null) {
      return;
    }

    reset();
    JSONObject defaultItem = jsonObject.optJSONObject("default");
    // Without a "default" object this entry keeps its field values, so its height is 0 rather than
    // the 0.01 fallback used when the object exists.
    defaultStyle = new StyleEntry();
    if (defaultItem != null) {
      defaultStyle.name = "default";
      defaultStyle.width = (float) defaultItem.optDouble("width", 3f);
      defaultStyle.height = (float) defaultItem.optDouble("height", 0.01f);

      try {
        defaultStyle.color = Color.parseColor(defaultItem.optString("color"));
      } catch (Exception e) {
        e.printStackTrace();
        defaultStyle.color = 0x00FF00;
      }

      defaultStyle.image = defaultItem.optString("image");
    }

    JSONArray styleArray = jsonObject.optJSONArray("style");
    if (styleArray != null) {
      for (int i = 0; i < styleArray.length(); i++) {
        JSONObject styleItem = styleArray.optJSONObject(i);
        if (styleItem == null) {
          continue;
        }

        StyleEntry entry = new StyleEntry();
        entry.name = styleItem.optString("name");
        entry.width = (float) styleItem.optDouble("width", defaultStyle.width);
        entry.height = (float) styleItem.optDouble("height", defaultStyle.height);

        try {
          entry.color = Color.parseColor(styleItem.optString("color"));
        } catch (Exception e) {
          e.printStackTrace();
          entry.color = defaultStyle.color;
        }

        // optString falls back to the default image only when the key is absent; an explicit empty
        // value is kept.
        entry.image = styleItem.optString("image", defaultStyle.image);
        styles.add(entry);
      }
    }
  }

  private void reset() {
    defaultStyle = null;

    if (this.styles == null) {
      this.styles = new ArrayList<>();
    } else {
      this.styles.clear();
    }

    this.lastStyle = null;
  }

  public float getWidth(String name) {
    StyleEntry styleEntry = findStyle(name);
    // The entry is null only while defaultStyle is null, that is before any non-null load; then
    // these fixed values are returned.
    return styleEntry == null ? 3f : styleEntry.width;
  }

  public float getHeight(String name) {
    StyleEntry styleEntry = findStyle(name);
    return styleEntry == null ? 0.01f : styleEntry.height;
  }

  public int getColor(String name) {
    StyleEntry styleEntry = findStyle(name);
    return styleEntry == null ? Color.TRANSPARENT : styleEntry.color;
  }

  public String getImage(String name) {
    StyleEntry styleEntry = findStyle(name);
    return styleEntry == null ? "" : styleEntry.image;
  }

  private class StyleEntry {
    private String name = "";
    private float width = 3f;
    private float height;
    private int color = 0x00FF00;
    private String image = "";
  }

  //  Looks up a named style, caching the last match; falls back to the default style.
  private StyleEntry findStyle(String name) {
    // Null or empty names bypass both the cache and the list.
    if (TextUtils.isEmpty(name)) {
      return defaultStyle;
    }

    // A miss leaves lastStyle null, so an unknown name rescans the list on every call; with
    // duplicate names the first entry wins.
    if (lastStyle == null || !lastStyle.name.equals(name)) {
      this.lastStyle = null;
      for (StyleEntry styleEntry : styles) {
        if (styleEntry != null && name.equals(styleEntry.name)) {
          this.lastStyle = styleEntry;
          break;
        }
      }
    }

    return lastStyle == null ? defaultStyle : lastStyle;
  }
}
