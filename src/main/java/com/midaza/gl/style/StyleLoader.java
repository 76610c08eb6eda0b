package com.midaza.gl.style;

import android.content.Context;

import com.midaza.gl.style2.FrameStyleConfig;
import com.midaza.gl.style2.PointConfig;
import com.midaza.gl.style2.PolygonConfig;
import com.midaza.gl.style2.StyleConfig;
import com.midaza.gl.style2.MarkerConfig;
import com.midaza.gl.style2.TextConfig;
import com.midaza.gl.util.ColorUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads style files. The top-level keys of a style file are "name", "backgroundColor", "frame",
 * "polygon", "text", "point" and "marker"; a section left out stays null in the StyleConfig.
 */
public final class StyleLoader {

    private StyleLoader() {
    }

    /**
     * 读取样式文件
     *
     * @param context  Context
     * @param fileName asset 名称或文件路径
     */
    public static StyleProvider load(Context context, String fileName) {
        return new StyleManager(context, fileName);
    }

    /**
     * Parses the style JSON. Invalid JSON gives null.
     */
    static StyleConfig load(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            StyleConfig config = new StyleConfig();
            config.setName(obj.optString("name"));
            // No colour or a bad one keeps StyleConfig's initial value.
            config.setBackgroundColor(ColorUtils.parseColorOrDefault(obj.optString("backgroundColor"),
                    config.getBackgroundColor()));

            JSONObject section = obj.optJSONObject("frame");
            if (section != null) {
                config.setFrameConfig(new FrameStyleConfig(section));
            }
            section = obj.optJSONObject("polygon");
            if (section != null) {
                config.setPolygonConfig(new PolygonConfig(section));
            }
            section = obj.optJSONObject("text");
            if (section != null) {
                config.setTextConfig(new TextConfig(section));
            }
            section = obj.optJSONObject("point");
            if (section != null) {
                config.setPointConfig(new PointConfig(section));
            }
            section = obj.optJSONObject("marker");
            if (section != null) {
                config.setMarkerConfig(new MarkerConfig(section));
            }
            return config;
        } catch (JSONException e) {
            return null;
        }
    }
}
