/*
 * One callback, handed the MapView that is now ready for loading.
 */
package com.midaza.gl.maps.listener;

import com.midaza.gl.view.MapView;

/**
 * 地图初始化完成回调，在主线程调用一次；此后才可加载地图
 */
public interface OnMapReadyListener {
    void onMapReady(MapView mapView);
}
