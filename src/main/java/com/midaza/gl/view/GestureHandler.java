/*
 * Per-frame draw-time listener; DEFAULT is a do-nothing instance to pass when no listener is
 * wanted.
 */
package com.midaza.gl.view;

/**
 * 地图刷帧监听，通过{@link MapView#setFPSEvent(GestureHandler)}设置。
 * 每绘制一帧在GL线程回调一次。
 */
public interface GestureHandler {

    GestureHandler DEFAULT = new GestureHandler() {
        @Override
        public void onFrame(long drawTimeMillis) {
        }
    };

    /**
     * @param drawTimeMillis 本帧绘制耗时，单位ms
     */
    void onFrame(long drawTimeMillis);
}
