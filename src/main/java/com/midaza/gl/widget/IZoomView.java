package com.midaza.gl.widget;

import com.midaza.gl.view.MapView;

/**
 * 缩放控件接口
 */
public interface IZoomView {

    /**
     * 绑定缩放按钮操作的地图视图，可能为null
     * @param mapView 地图视图
     */
    void onAttachMapView(MapView mapView);

    /**
     * 设置控件是否可用
     * @param enable true：可用；false：不可用
     */
    void setEnable(boolean enable);
}
