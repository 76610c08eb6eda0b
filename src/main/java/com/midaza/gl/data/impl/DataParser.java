package com.midaza.gl.data.impl;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>服务数据解析</p>
 * Both methods run on OkHttp worker threads and never throw: any bad input gives null.
 */
class DataParser {

    private DataParser() {
    }

    /**
     * A JSON array of floor objects, in the order received. Entries without a floor id are
     * skipped.
     *
     * @param format 楼层列表的键名
     * @param body   服务返回的文本
     * @return 楼层列表，非法数据时为 null
     */
    static List<FloorDataModel> parseFloors(DataFormatConstants format, String body) {
        try {
            JSONArray array = new JSONArray(body);
            List<FloorDataModel> floors = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null || StringUtils.isEmpty(json.optString(format.floorId, null))) {
                    continue;
                }
                FloorDataModel floor = new FloorDataModel();
                floor.setFloorId(json.optString(format.floorId));
                floor.setName(json.optString(format.name, null));
                floor.setNameEn(json.optString(format.nameEn, null));
                floor.setBuildingId(json.optString(format.buildingId, null));
                floor.setMapId(json.optString(format.mapId, null));
                floor.setAltitude(json.optDouble(format.altitude, 0));
                floor.setSeq(json.optInt(format.seq, 0));
                floor.setDefaultFloor(parseBoolean(json.opt(format.defaultFloor)));
                floor.setFloorAddress(json.optString(format.floorAddress, null));
                floors.add(floor);
            }
            return floors;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A JSON object whose members map layer names (frame, area, facility, ...) to GeoJSON
     * FeatureCollections. Members that are not objects are skipped; with no layer at all the body
     * is not a planar graph.
     *
     * @param floorId 楼层ID
     * @param body    服务返回的文本
     * @return 线图，非法数据时为 null
     */
    static PlanarGraph parsePlanarGraph(String floorId, String body) {
        try {
            JSONObject json = new JSONObject(body);
            HashMap<String, FeatureCollection> layers = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject layer = json.optJSONObject(key);
                if (layer != null) {
                    layers.put(key, FeatureCollection.fromJson(layer));
                }
            }
            if (layers.isEmpty()) {
                return null;
            }
            return new PlanarGraph(floorId, layers);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts a boolean, "true"/"false" or a number (non-zero is true).
     */
    private static boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
