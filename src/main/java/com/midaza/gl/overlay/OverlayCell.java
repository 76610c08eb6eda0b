/*
 * Contract for overlays placed on a map by coordinate and floor.
 */
package com.midaza.gl.overlay;

import com.midaza.gl.geometry.Coordinate;

/**
 * 覆盖物接口定义
 */

public interface OverlayCell{
    Coordinate getGeoCoordinate();
    void       position(double[] screenPosition);
    String getFloorId();
}
