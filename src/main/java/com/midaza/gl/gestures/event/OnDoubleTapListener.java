package com.midaza.gl.gestures.event;

import com.midaza.gl.view.MapView;

/**
 * 地图双击监听，在主线程调用
 */
public interface OnDoubleTapListener {

    /** 不处理双击，地图执行默认的放大 */
    OnDoubleTapListener DEFAULT = new OnDoubleTapListener() {
        @Override
        public boolean onDoubleTap(MapView mapView, float x, float y) {
            return false;
        }
    };

    /**
     * @param x 屏幕x坐标，单位px
     * @param y 屏幕y坐标，单位px
     * @return true表示已处理，地图不再执行默认的放大
     */
    boolean onDoubleTap(MapView mapView, float x, float y);
}
