/*
 * Bundles one floor's feature layers, keyed by layer name, with summary geometry taken from the
 * "frame" layer. The first constructor merges the geometry of each frame feature into one JTS
 * GeometryCollection. From it, the constructor takes the map centre (the centroid), the total area
 * and the bounding envelope. The second constructor takes the centre from the caller and leaves
 * area at 0 and the envelope at a default EnvelopeRect. After construction the object only exposes
 * these values and the layer map it was given.
 */
package com.midaza.gl.data.model;

import com.midaza.gl.MapEngine;
import com.midaza.gl.geometry.EnvelopeRect;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.HashMap;

public class PlanarGraph {
    private String floorId;
    private double mapCenterX;
    private double mapCenterY;
    private double area = 0;
    private EnvelopeRect envelopeRect = new EnvelopeRect();
    /**
     * Holds the caller's map itself, so later changes to that map show through
     * getFeatureCollectionByName and getDataMap.
     */
    private final HashMap<String,FeatureCollection> dataMap;

    public PlanarGraph(String floorId,HashMap<String, FeatureCollection> layerMap) {
        this.floorId = floorId;
        this.dataMap = layerMap;
        FeatureCollection frameGroup = layerMap.get("frame");
        // With no "frame" layer, or one with no features, the centre is (0,0) and area and
        // envelope keep their initial values.
        if (frameGroup == null || frameGroup.getFeatures().size() == 0) {
            mapCenterX = 0;
            mapCenterY = 0;
        } else {
            try {
                Geometry group = null;
                // Sized to the feature count, so the loop fills every slot in feature order.
                Geometry[] geoList = new Geometry[frameGroup.getFeatures().size()];
                int index = 0;
                for (Feature geoData :frameGroup.getFeatures()) {
                    geoList[index++] = geoData.getGeometry();
                }
                group = MapEngine.GEOMETRY_FACTORY.createGeometryCollection(geoList);
                // JTS computes the centroid over the highest-dimension parts of the collection:
                // for two equal squares centred at (0,0) and (2,0), the centre becomes (1,0).
                Point point = group.getCentroid();
                mapCenterX = point.getX();
                mapCenterY = point.getY();
                this.area = group.getArea();
                Envelope envelope = group.getEnvelopeInternal();
                this.envelopeRect = new EnvelopeRect(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips all frame processing, so getArea returns 0 and getEnvelopeRect returns the default
     * EnvelopeRect.
     */
    public PlanarGraph(String floorId,HashMap<String, FeatureCollection> layerMap, double mapCenterX, double mapCenterY) {
        this.mapCenterX = mapCenterX;
        this.mapCenterY = mapCenterY;
        this.dataMap = layerMap;
        this.floorId = floorId;
    }

    public double getMapCenterX() {
        return mapCenterX;
    }

    public double getMapCenterY() {
        return mapCenterY;
    }

    public String getFloorId() {
        return floorId;
    }

    public FeatureCollection getFeatureCollectionByName(String name){
        // Returns null when no layer is stored under that name.
        return dataMap.get(name);
    }

    public double getArea() {
        return area;
    }

    public EnvelopeRect getEnvelopeRect() {
        return envelopeRect;
    }

    public HashMap<String, FeatureCollection> getDataMap() {
        return dataMap;
    }
}
