package com.midaza.gl.widget;

import com.midaza.gl.view.MapView;

/**
 * 比例尺控件接口
 */
public interface IScaleView {

    /**
     * 刷新数据，被内部调用
     * @param mapView 地图视图
     */
    void refresh(MapView mapView);

    /**
     * 设置控件是否可用
     * @param enable true：可用；false：不可用
     */
    void setEnable(boolean enable);
}
