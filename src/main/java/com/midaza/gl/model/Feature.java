package com.midaza.gl.model;

import com.midaza.gl.MapEngine;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.geometry.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GeoJSON-style feature. Category, center and radius are read lazily from the properties map and
 * then cached in fields.
 */
public class Feature {

    private String id;
    private double radius;
    private Coordinate center;
    private long category;
    private Map<String, Object> properties;
    private String type; //GeoJSON type
    private Geometry geometry;

    /**
     * Sorts by ascending geometry area. Both features must have a geometry, or getArea() throws a
     * NullPointerException.
     */
    public static final Comparator<Feature> COMPARATOR_AREA = new Comparator<Feature>() {
        @Override
        public int compare(Feature minuend, Feature deduction) {
            double area1 = minuend.getGeometry().getArea();
            double area2 = deduction.getGeometry().getArea();
            return Double.compare(area1, area2);
        }
    };

    public Feature() {
        id = "";
        // -1 means the radius has not been read yet (see getRadius). Category stays 0 for the same
        // purpose (see getCategory).
        radius = -1;
        type = "Feature";
    }

    public Feature(Feature copy) {
        this.id = copy.id;
        this.radius = copy.radius;
        this.category = copy.category;
        this.type = copy.type;

        this.geometry = MapEngine.GEOMETRY_FACTORY.createGeometry(copy.geometry);

        this.center = copy.center != null ? new Coordinate(copy.center) : null;
        // This.properties is still null here, so getProperties() creates a new map for this copy.
        // The entries are copied, but their values are shared with the source.
        getProperties().clear();
        getProperties().putAll(copy.getProperties());
    }

    /**
     * 工厂函数
     *
     * @param jsonString Feature json格式字符串
     * @return Feature bean
     */
    public static Feature fromJson(String jsonString) {
        // Null, empty or unparsable input all give null.
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }
        Feature feature = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            feature = fromJson(jsonObject);
        } catch (JSONException e) {
            // 非法json时返回null
        }
        return feature;
    }


    /**
     * 工厂函数
     *
     * @param jsonObject Feature json对象
     * @return Feature bean
     */
    public static Feature fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Feature feature = new Feature();
        feature.setType(jsonObject.optString("type"));
        // optString gives "" for a missing key. A nested geometry object comes back as its JSON
        // text, which the GeoJSON reader then parses.
        String geometry = jsonObject.optString("geometry");
        JSONObject jsonObjectProperties = jsonObject.optJSONObject("properties");
        // The geometry is parsed only when a properties object is present. Without one, the
        // feature keeps a null geometry and FeatureCollection.fromJson drops it.
        if (jsonObjectProperties != null) {
            Iterator it = jsonObjectProperties.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                // Every property value is stored as a String, including numbers.
                String value = jsonObjectProperties.optString(key);
                // Feature ID，不要忘了这个
                if (StringUtils.isSameString("id", key)) {
                    feature.setId(value);
                }
                feature.getProperties().put(key, value);
            }

            try {
                feature.setGeometry(MapEngine.GEO_JSON_READER.read(geometry));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return feature;
    }


    /**
     * get properties
     *
     * @return properties
     */
    public Map<String, Object> getProperties() {
        // Created on first use, so this never returns null.
        if (properties == null) {
            properties = new HashMap<>();
        }
        return properties;
    }

    /**
     * set properties
     *
     * @param properties 属性信息
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }


    /**
     * 获取Feature类别信息
     *
     * @return long
     */
    public long getCategory() {
        // 0 means not resolved yet. A missing or non-numeric categoryid is cached as -1. A
        // categoryid of "0" leaves the field at 0, so it is parsed again on every call.
        if (category == 0) {
            try {
                String categoryid = getStringProperty("categoryid");
                category = StringUtils.isEmpty(categoryid) ? -1 : Long.parseLong(categoryid);
            } catch (Exception e) {
                category = -1;
            }
        }
        return category;
    }

    /**
     * 获取Feature显示的名字
     *
     * @return String
     */
    public String getDisplay() {
        return StringUtils.toStringOrNull(getProperties().get("display"));
    }

    /**
     * 获取Feature id信息
     *
     * @return String
     */
    public String getId() {
        return id;
    }

    /**
     * 设置Feature id信息
     *
     * @param id ID信息
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 获取Feature type信息
     *
     * @return type信息
     */
    public String getType() {
        return type;
    }


    /**
     * 设置Feature type信息
     *
     * @param type type信息
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 获取位置信息
     *
     * @return Geometry
     */
    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * 设置位置信息
     *
     * @param geometry 位置信息
     * @return Feature
     */
    public Feature setGeometry(Geometry geometry) {
        this.geometry = geometry;
        return this;
    }

    /**
     * 获取所在楼层的id
     *
     * @return floor id
     */
    public String getFloorId() {
        if (properties == null) {
            return null;
        }
        // If the map has no "planar_graph" entry, toString() throws a NullPointerException.
        return properties.get("planar_graph").toString();
    }

    /**
     * 获取几何图形中心
     *
     * @return Coordinate
     */
    public Coordinate getCenter() {
        if (center == null) {
            // A missing "center" entry throws here, before anything is cached. The value is
            // expected to look like "[120.5,30.2]": the first and last characters are stripped,
            // giving x 120.5 and y 30.2.
            String centerString = getProperties().get("center").toString();
            center = new Coordinate();
            if (StringUtils.isEmpty(centerString)) {
                return center;
            }
            String coordinate = centerString.substring(1, centerString.length() - 1);
            String[] array = coordinate.split(",");
            // Any other element count, or an unparsable number, leaves the default Coordinate.
            // That result is cached too.
            if (array.length == 2) {
                try {
                    center.x = Double.parseDouble(array[0]);
                    center.y = Double.parseDouble(array[1]);
                } catch (Exception e) {
                }
            }
        }

        return center;
    }

    /**
     * 获取半径
     *
     * @return 半径数值
     */
    public double getRadius() {
        if (radius == -1) {
            try {
                // Read from the value's text, so a number and the String that fromJson stores
                // both work. A missing or non-numeric value becomes 0.
                radius = Double.parseDouble(getProperties().get("radius").toString());
            } catch (Exception e) {
                radius = 0;
            }
        }
        return radius;
    }

    /**
     * 获取String类型的属性
     *
     * @param key property key
     * @return String property
     */
    public String getStringProperty(String key) {
        return StringUtils.toStringOrNull(getProperties().get(key));
    }

}
