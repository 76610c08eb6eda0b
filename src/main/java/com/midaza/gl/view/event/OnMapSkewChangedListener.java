/*
 * Listener for map skew changes, reported in degrees on the main thread; DEFAULT ignores each
 * call.
 */
package com.midaza.gl.view.event;

/**
 * 地图倾斜角度变化监听，在主线程调用
 */
public interface OnMapSkewChangedListener {

    /**
     * Shared no-op instance that drops every skew value.
     */
    OnMapSkewChangedListener DEFAULT = new OnMapSkewChangedListener() {
        @Override
        public void onMapSkewChanged(float skew) {
        }
    };

    /**
     * @param skew 当前倾斜角度，单位度
     */
    void onMapSkewChanged(float skew);
}
