package com.midaza.gl.view.event;

/**
 * 楼层切换监听，在主线程调用
 */
public interface OnFloorChangeListener {

    /**
     * 新楼层绘制出第一帧
     *
     * @param floorId 楼层Id
     */
    void onFloorChangedBegin(String floorId);

    /**
     * 新楼层的区域图层加载完成
     *
     * @param floorId 楼层Id
     */
    void onFloorChangedEnd(String floorId);
}
