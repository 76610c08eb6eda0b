package com.midaza.gl.widget;

import android.graphics.Bitmap;

import com.midaza.gl.view.MapView;

/**
 * 指南针控件接口,用于设置样式、状态及点击事件
 */
public interface ICompassView {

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

    /**
     * 设置指南针图片
     * @param compassBitmap, 指南针bitmap
     */
    void setCompassImage(Bitmap compassBitmap);
}
