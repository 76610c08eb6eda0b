/*
 * Combines several PlanarGraph objects into one new PlanarGraph whose feature collections are
 * keyed by layer name. merge first copies every collection of the base graph, then walks the extra
 * graphs in order: it appends their features to a collection that already has the same key, or
 * stores a fresh collection under a new key. getFeatureCollection is a null-tolerant lookup of one
 * layer's collection by name.
 */
package com.midaza.gl.view;

import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * planarGraph merger
 */

class GraphMerger {

    /**
     * Returns null when there is no graph, otherwise whatever the graph holds under layerName.
     */
    static FeatureCollection getFeatureCollection(PlanarGraph data, String layerName) {
        if (data == null) {
            return null;
        }

        return data.getFeatureCollectionByName(layerName);
    }

    /**
     * The floor id of the result comes only from the graphs in next, never from data. For example,
     * data has "area" with 3 features and next[0] has "area" with 2 and "shop" with 1: the result
     * has "area" with the 3 copied features plus the 2 appended, and "shop" with 1.
     */
    static PlanarGraph merge(PlanarGraph data, PlanarGraph ...next) {
        HashMap<String, FeatureCollection> result = new HashMap<>();
        FeatureCollection dest;

        if (data != null) {
            HashMap<String, FeatureCollection> curMap = data.getDataMap();
            // A null or empty map in the base graph adds nothing, so merging then depends only on
            // next.
            if (null != curMap && 0 != curMap.size()) {

                Iterator it = curMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    FeatureCollection fc = FeatureCollection.fromFeatureCollection((FeatureCollection) pair.getValue());
                    result.put((String) pair.getKey(), fc);
                }

            }
        }

        String floorId = "";
        for (PlanarGraph d : next) {
            if (null == d) {
                continue;
            }

            // The first non-empty floor id wins; later graphs cannot replace it.
            if (StringUtils.isEmpty(floorId) && !StringUtils.isEmpty(d.getFloorId())){
                floorId = d.getFloorId();
            }

            Iterator it = d.getDataMap().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String key = (String) pair.getKey();
                FeatureCollection fc = (FeatureCollection) pair.getValue();

                // Empty or null collections are skipped, so they never create a key in the result.
                if (fc == null || fc.getFeatures() == null || fc.getFeatures().size() == 0) {
                    continue;
                }

                dest = result.get(key);

                if (null == dest) {
                    dest = FeatureCollection.fromFeatureCollection(fc);
                    result.put(key, dest);
                } else {
                    // Features are appended to the collection already stored in result, not to any
                    // input graph's collection object.
                    dest.addFeatures(fc.getFeatures());
                }

            }
        }

        return new PlanarGraph(floorId, result);
    }
}
