/*
 * Receives only the start and end of a map drag, without positions.
 */
package com.midaza.gl.gestures.event;

/**
 * 地图拖动监听，在主线程调用
 */
public interface OnMapMoveListener {

    /**
     * Ignores both calls.
     */
    OnMapMoveListener DEFAULT = new OnMapMoveListener() {
        @Override
        public void onMoveBegin() {
        }

        @Override
        public void onMoveEnd() {
        }
    };

    void onMoveBegin();

    void onMoveEnd();
}
