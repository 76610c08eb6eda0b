/*
 * Holds map layers in an ArrayList in insertion order until sortLayers reorders them by draw mode,
 * and updateAllLayers draws each one in list order with the given GLContext. Name lookups return
 * the first match, and both teardown methods empty the list after handling each layer.
 */
package com.midaza.gl.view;

import com.midaza.gl.GLContext;
import com.midaza.gl.layer.Layer;
import com.midaza.gl.layer2.NavigationLineLayer;
import com.midaza.gl.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class LayerList {

    /**
     * Sorts by ascending getDrawMode(), and Collections.sort is stable, so layers with equal draw
     * mode keep their insertion order; modes 2, 0, 2 sort to 0, 2, 2.
     */
    private static final Comparator<Layer> ORDER_COMPARATOR = new Comparator() {
        public int compareDepth(Layer layer1, Layer layer2) {
            return layer1.getDrawMode() - layer2.getDrawMode();
        }
        @Override public int compare(Object o1, Object o2) {
            return compareDepth((Layer)o1, (Layer)o2);
        }
    };

    private ArrayList<Layer> layers = null;

    public LayerList() {
        layers = new ArrayList();
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    public void sortLayers() {
        Collections.sort(layers, ORDER_COMPARATOR);
    }

    public void destroyLayers() {
        for (Layer layer : layers) {
            layer.release();
        }
        layers.clear();
    }

    /**
     * A NavigationLineLayer is only emptied with clearAll instead of released, but it still leaves
     * the list like every other layer.
     */
    public void releaseLayers() {
        for (Layer layer : layers) {
            if (layer instanceof NavigationLineLayer) {
                ((NavigationLineLayer) layer).clearAll();
            } else {
                layer.release();
            }
        }
        layers.clear();
    }

    public Layer findLayer(String name) {
        for (Layer layer : layers) {
            if (StringUtils.isSameString(name, layer.getName())) {
                return layer;
            }
        }
        return null;
    }

    public void updateAllLayers(GLContext glContext) {
        for (Layer layer : layers) {
            layer.draw(glContext);
        }
    }

    public boolean setLayerVisible(String name, boolean visible) {
        for (Layer layer : layers) {
            // Compares with equals on the layer name, not StringUtils.isSameString as findLayer
            // does; only the first match changes.
            if (layer.getName().equals(name)) {
                layer.setVisible(visible);
                return true;
            }
        }
        return false;
    }
}
