/*
 * Listener for zoom-level changes, reported on the main thread; DEFAULT is an implementation that
 * ignores them.
 */
package com.midaza.gl.view.event;

/**
 * 地图缩放等级变化监听，在主线程调用
 */
public interface OnMapScaleChangedListener {

    /**
     * Shared no-op instance that drops every zoom level it receives.
     */
    OnMapScaleChangedListener DEFAULT = new OnMapScaleChangedListener() {
        @Override
        public void onMapScaleChanged(double zoomLevel) {
        }
    };

    /**
     * @param zoomLevel 当前缩放等级，0.3~12
     */
    void onMapScaleChanged(double zoomLevel);
}
