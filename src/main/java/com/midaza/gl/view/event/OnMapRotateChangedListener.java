/*
 * Listener for map rotation changes, reported in degrees on the main thread; DEFAULT ignores each
 * call.
 */
package com.midaza.gl.view.event;

/**
 * 地图旋转角度变化监听，在主线程调用
 */
public interface OnMapRotateChangedListener {

    /**
     * Shared no-op instance that drops every rotation value it receives.
     */
    OnMapRotateChangedListener DEFAULT = new OnMapRotateChangedListener() {
        @Override
        public void onMapRotateChanged(double rotate) {
        }
    };

    /**
     * @param rotate 当前旋转角度，单位度
     */
    void onMapRotateChanged(double rotate);
}
