package com.midaza.gl.widget;

import android.graphics.Bitmap;

import com.midaza.gl.view.MapView;

/**
 * 地图视图控制器（管理器，地图视图中的非地图元素）
 */
public interface IMapUIController {

    /**
     * 绑定地图视图
     * @param mapView 需要绑定的地图视图
     */
    void bindMapView(MapView mapView);

    /**
     * 设置是否显示指南针
     * @param enable true：显示；false：隐藏
     */
    void enableCompass(boolean enable);

    /**
     * 设置是否显示比例尺
     * @param enable true：显示；false：隐藏
     */
    void enableScaleView(boolean enable);

    /**
     * 设置是否显示缩放控件
     * @param enable true：显示；false：隐藏
     */
    void enableZoomView(boolean enable);

    /**
     * 设置是否显示楼层控件
     * @param enable true：显示；false：隐藏
     */
    void enableFloorView(Boolean enable);

    /**
     * 设置指南针图片
     * @param compassBitmap, 指南针bitmap
     */
    void setCompassImage(Bitmap compassBitmap);

    /**
     * 更新指南针旋转角度
     * @param rotate 旋转角度
     */
    void updateRotate(double rotate);

    /**
     * 更新比例尺
     * @param scale 缩放比例
     */
    void updateScale(double scale);

    /**
     * 更新当前楼层
     * @param currentFloorId 当前楼层
     */
    void updateCurrentFloor(String currentFloorId);



    /**
     * 设置指南针控件
     * @param compassView 指南针控件
     */
    void setCompassView(ICompassView compassView);

    /**
     * 设置比例尺控件
     * @param scaleView 比例尺控件
     */
    void setScaleView(IScaleView scaleView);

    /**
     * 设置缩放按钮面板
     * @param zoomView 缩放按钮面板
     */
    void setZoomView(IZoomView zoomView);

    /**
     * 设置楼层控件
     * @param floorView 楼层控件
     */
    void setFloorView(IFloorView floorView);
}
