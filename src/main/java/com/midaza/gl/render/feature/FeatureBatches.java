package com.midaza.gl.render.feature;

import com.midaza.gl.layer2.FeatureLayer;
import com.midaza.gl.model.Feature;
import com.midaza.gl.style.StyleData;

import java.util.List;

/**
 * Builds the batch for a FeatureLayer style group: one feature gives a PolygonBatch, several give
 * a StrokeLayer.
 */
public final class FeatureBatches {

    private FeatureBatches() {
    }

    public static BufferLayer create(FeatureLayer owner, StyleData.PolygonStyleData style, Feature feature) {
        return new PolygonBatch(owner, style, feature);
    }

    public static BufferLayer create(FeatureLayer owner, StyleData.PolygonStyleData style, List<Feature> features) {
        return new StrokeLayer(owner, style, features);
    }
}
