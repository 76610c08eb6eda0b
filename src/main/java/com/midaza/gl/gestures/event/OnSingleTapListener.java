/*
 * Callback for a single tap, given the map view and the tap point in pixels.
 */
package com.midaza.gl.gestures.event;

import com.midaza.gl.view.MapView;

/**
 * 地图单击监听，在主线程调用
 */
public interface OnSingleTapListener {

    /**
     * Ignores every tap.
     */
    OnSingleTapListener DEFAULT = new OnSingleTapListener() {
        @Override
        public void onSingleTap(MapView mapView, float x, float y) {
        }
    };

    /**
     * @param x 屏幕x坐标，单位px
     * @param y 屏幕y坐标，单位px
     */
    void onSingleTap(MapView mapView, float x, float y);
}
