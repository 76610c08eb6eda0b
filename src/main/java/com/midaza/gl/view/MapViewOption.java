package com.midaza.gl.view;

/**
 * 地图手势开关。MapView的手势监听直接读取这些字段，默认全部开启
 */
public class MapViewOption {

    /** 单指拖动平移 */
    public boolean enableMove = true;

    /** 双指上下拖动倾斜 */
    public boolean enableSkew = true;

    /** 双指旋转 */
    public boolean enableRotate = true;

    /** 双指缩放 */
    public boolean enableScale = true;
}
