package com.midaza.gl.view;

import com.midaza.gl.geometry.Coordinate;

/**
 * 地图工具方法
 */
public final class MapUtil {

    private MapUtil() {
    }

    /**
     * 当前相机下一段地图距离在屏幕上的像素长度
     *
     * @param mapView      地图
     * @param realDistance 地图距离，单位米
     * @return 屏幕像素长度，总是大于0（无法换算时返回1）
     */
    public static float getPixelLengthFromRealDistance(MapView mapView, int realDistance) {
        // Both ends are projected from the camera target, so the length is the one measured at the
        // screen centre.
        Coordinate center = mapView.getMapCenterPoint();
        Coordinate start = mapView.worldCoordinate2ScreenCoordinate(center);
        Coordinate end = mapView.worldCoordinate2ScreenCoordinate(new Coordinate(center.x + realDistance, center.y));
        double length = Math.hypot(end.x - start.x, end.y - start.y);
        // A surface without a size yet gives 0 or NaN. ScaleView keeps doubling a bar until it is a
        // third of its width, so it needs a positive length.
        return length > 0 ? (float) length : 1f;
    }
}
