/*
 * Holds a rectangular map area as its top-left and bottom-right corners and checks whether they
 * form a proper rectangle; CameraController uses a valid one to pull the camera target back inside
 * the area.
 */
package com.midaza.gl.camera;

import com.midaza.gl.geometry.Coordinate;

public class CameraBounds {
    /**
     * 矩形边界的左上角地图坐标.
     */
    private Coordinate topLeft = null;

    /**
     * 矩形边界的右下角地图坐标.
     */
    private Coordinate bottomRight = null;

    /**
     * 创建对象.
     *
     * @param topLeft     矩形边界的左上角地图坐标
     * @param bottomRight 矩形边界的右下角地图坐标
     */
    public CameraBounds(final Coordinate topLeft, final Coordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    /**
     * 获取矩形边界的左上角地图坐标.
     *
     * @return 矩形边界的左上角地图坐标
     */
    public Coordinate getTopLeft() {
        return this.topLeft;
    }

    /**
     * 获取矩形边界的右下角地图坐标.
     *
     * @return 矩形边界的右下角地图坐标
     */
    public Coordinate getBottomRight() {
        return this.bottomRight;
    }

    /**
     * 是否有效的矩形边界，判断左上角和右下角的坐标是否合法
     *
     * @return 是否有效矩形边界
     */
    public boolean isValid() {

        if (topLeft == null || bottomRight == null) {
            return false;
        }

        // A valid box needs x to grow from left to right and y to fall from top to bottom:
        // top-left (0,10) with bottom-right (5,0) passes, while equal x or equal y on both corners
        // fails.
        if (topLeft.x >= bottomRight.x) {
            return false;
        }

        if (topLeft.y <= bottomRight.y) {
            return false;
        }

        return true;
    }
}
