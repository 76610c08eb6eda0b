/*
 * Holds an ordered list of Feature objects and builds it either by parsing a GeoJSON-style
 * FeatureCollection through Feature.fromJson or by shallow-copying the lists of other collections.
 * Parsing keeps only features that end up with a geometry. Every mutator changes the list in place
 * and resets the envelope field. getEnvelopeInternal works out the bounding box from the current
 * geometries on each call.
 */
package com.midaza.gl.model;

import com.midaza.gl.MapEngine;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureCollection {

    private ArrayList<Feature> features;

    /**
     * Set back to null by every method that changes the list.
     */
    private Envelope envelope = null;

    public FeatureCollection() {
        features = new ArrayList<>();
    }

    /**
     * Copies the list but not the features: both collections hold the same Feature objects, so a
     * change to a feature through one is seen through the other. A null argument gives null.
     */
    public static FeatureCollection fromFeatureCollection(FeatureCollection featureCollection) {
        if (featureCollection == null) {
            return null;
        }

        FeatureCollection copy = new FeatureCollection();
        copy.getFeatures().addAll(featureCollection.getFeatures());

        return copy;
    }

    /**
     * Joins the given collections in argument order, keeping duplicates and skipping null entries.
     * No arguments or a null array give an empty collection, not null.
     */
    public static FeatureCollection fromMultiFeatureCollection(FeatureCollection... featureCollections) {
        FeatureCollection fc = new FeatureCollection();

        if (featureCollections == null || featureCollections.length == 0) {
            return fc;
        }

        for (FeatureCollection featureCollection : featureCollections) {
            if (featureCollection == null) {
                continue;
            }
            fc.getFeatures().addAll(featureCollection.getFeatures());
        }

        return fc;
    }

    /**
     * 工厂函数
     *
     * @param jsonString FeatureCollection json格式的字符串
     * @return FeatureCollection bean
     */
    public static FeatureCollection fromJson(String jsonString) {
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }
        FeatureCollection fc = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            fc = fromJson(jsonObject);
        } catch (JSONException e) {
            // 非法json时返回null
        }
        return fc;
    }

    /**
     * 工厂函数
     *
     * @param jsonObject FeatureCollection json对象
     * @return FeatureCollection bean
     */
    public static FeatureCollection fromJson(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        FeatureCollection fc = new FeatureCollection();
        try {
            // getJSONArray throws when "features" is missing or is not an array, so such input
            // returns an empty collection. A bad entry further on stops the loop, and the features
            // parsed before it are kept.
            JSONArray jsonArrayFeatures = jsonObject.getJSONArray("features");
            for (int i = 0; i < jsonArrayFeatures.length(); i++) {
                JSONObject entryFeature = jsonArrayFeatures.getJSONObject(i);
                Feature feature = Feature.fromJson(entryFeature);
                // Feature.fromJson reads the geometry only when the entry has a properties object,
                // and a geometry parse failure leaves it null, so entries with no properties or
                // with a bad geometry are dropped here.
                if (null != feature && null != feature.getGeometry()) {
                    fc.addFeature(feature);
                }
            }
        } catch (JSONException j) {
            // 解析失败时返回已解析的部分
        }
        return fc;
    }


    /**
     * 获取所有的Feature集合
     *
     * @return ArrayList
     */
    public ArrayList<Feature> getFeatures() {
        return features;
    }

    /**
     * 设置所有的Feature集合
     *
     * @param features Feature 集合
     */
    public void setFeatures(ArrayList<Feature> features) {
        this.features = features;
        envelope = null;
    }

    /**
     * 增加单个的Feature
     *
     * @param feature Feature 实体类
     */
    public void addFeature(Feature feature) {
        features.add(feature);
        envelope = null;
    }

    /**
     * 增加多个的Feature
     *
     * @param features Feature 集合
     */
    public void addFeatures(List<Feature> features) {
        this.features.addAll(features);
        envelope = null;
    }

    /**
     * 移除指定的Feature
     *
     * @param id featureID
     */
    public void removeFeature(String id) {
        if (features == null) {
            return;
        }
        // The loop goes on after a match, so every feature with the given id is removed, not just
        // the first. Removing through the iterator avoids a ConcurrentModificationException.
        for (Iterator<Feature> iterator = getFeatures().iterator(); iterator.hasNext(); ) {
            String featureId = iterator.next().getId();
            if (StringUtils.isSameString(featureId, id)) {
                iterator.remove();
                envelope = null;
            }
        }
    }

    /**
     * 清空所有的Feature
     */
    public void clearAllFeature() {
        features.clear();
        envelope = null;
    }

    /**
     * 获取Feature集合的矩形包络框
     *
     * @return Envelope
     */
    public Envelope getEnvelopeInternal() {
        // Returns null for an empty list. Features without a geometry are skipped, so if none has
        // one, the envelope comes from an empty geometry collection.
        if (getFeatures() == null || getFeatures().size() == 0) {
            return null;
        }
        List<Geometry> fList = new ArrayList<>();
        for (Feature feature : getFeatures()) {
            if (feature.getGeometry() != null) {
                fList.add(feature.getGeometry());
            }
        }
        Geometry[] geometryArray = new Geometry[fList.size()];
        fList.toArray(geometryArray);
        return MapEngine.GEOMETRY_FACTORY.createGeometryCollection(geometryArray).getEnvelopeInternal();
    }
}
