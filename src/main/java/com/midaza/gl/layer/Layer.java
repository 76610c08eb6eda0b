package com.midaza.gl.layer;

/**
 * @describe 地图图层：LayerList 按名称查找、显示或隐藏、按 getDrawMode() 从小到大排序后逐帧绘制，并负责释放
 */
public interface Layer extends Renderable {

    String getName();

    void setVisible(boolean visible);
}
