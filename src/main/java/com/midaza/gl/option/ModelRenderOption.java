/*
 * Holds the placement settings for a 3D model: a center in map coordinates, a scale factor, and
 * rotations about the X, Y and Z axes. Values come either all at once through the full constructor
 * or one by one through the setters. validate checks that the center is set and the scale is
 * positive before the option is used.
 */
package com.midaza.gl.option;

import com.midaza.gl.geometry.Coordinate;

/**
 * 3D模型渲染
 */
public class ModelRenderOption {
    /**
     * 模型放大或缩小的比例
     */
    private float scaleFactor;

    /**
     * 显示位置的中心点（地图坐标）
     */
    private Coordinate center;

    /**
     * 在X方向的旋转角度
     */
    private float rotateX;

    /**
     * 在Y方向的旋转角度
     */
    private float rotateY;

    /**
     * 在Z方向的旋转角度
     */
    private float rotateZ;

    /**
     * This leaves the center null and the scale 0, so validate returns false until both are set.
     */
    public ModelRenderOption() {

    }

    public ModelRenderOption(Coordinate center, float factor, float rotateX, float rotateY, float rotateZ) {
        this.scaleFactor = factor;
        this.center = center;
        this.rotateX = rotateX;
        this.rotateY = rotateY;
        this.rotateZ = rotateZ;
    }

    public boolean validate() {
        // For example, a scale of 0.5 with a center passes, while a scale of 0 or -1 fails. The
        // rotation angles are not checked.
        return center != null && !(scaleFactor <= 0);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public Coordinate getCenter() {
        return center;
    }

    public void setCenter(Coordinate center) {
        this.center = center;
    }

    public float getRotateX() {
        return rotateX;
    }

    public void setRotateX(float rotateX) {
        this.rotateX = rotateX;
    }

    public float getRotateY() {
        return rotateY;
    }

    public void setRotateY(float rotateY) {
        this.rotateY = rotateY;
    }

    public float getRotateZ() {
        return rotateZ;
    }

    public void setRotateZ(float rotateZ) {
        this.rotateZ = rotateZ;
    }

    @Override
    public String toString() {
        return "ModelRenderOption{scaleFactor=" + scaleFactor + ", center=" + center + ", rotateX=" + rotateX
                + ", rotateY=" + rotateY + ", rotateZ=" + rotateZ + '}';
    }

}
