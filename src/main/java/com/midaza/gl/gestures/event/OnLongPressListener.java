/*
 * Callback for a long press on the map, given the map view and the press point in pixels.
 */
package com.midaza.gl.gestures.event;

import com.midaza.gl.view.MapView;

/**
 * 地图长按监听，在主线程调用
 */
public interface OnLongPressListener {

    /**
     * Ignores every long press.
     */
    OnLongPressListener DEFAULT = new OnLongPressListener() {
        @Override
        public void onLongPress(MapView mapView, float x, float y) {
        }
    };

    /**
     * @param x 屏幕x坐标，单位px
     * @param y 屏幕y坐标，单位px
     */
    void onLongPress(MapView mapView, float x, float y);
}
