/*
 * Static factory for CameraUpdate values that each set some of target, zoom, skew angle and
 * bearing, using −1 or a null target for the parts to leave unchanged. CameraUpdateValue limits
 * skew and zoom on construction, and getCameraPosition turns it into the CameraPosition that
 * CameraController.animate reads.
 */
package com.midaza.gl.camera;

import android.support.annotation.NonNull;

import com.midaza.gl.MapEngine;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.util.MathUtils;

public final class CameraUpdateFactory {

    /**
     * 根据参数创建{@link CameraUpdate}对象
     *
     * @param cameraPosition {@link CameraPosition}对象
     * @return {@link CameraUpdate}对象
     */
    public static CameraUpdate newCameraPosition(@NonNull CameraPosition cameraPosition) {
        // Every part is passed through the constructor again, so the skew and zoom limits apply to
        // the given position too.
        return new CameraUpdateValue(cameraPosition.bearing, cameraPosition.target, cameraPosition.skewAngle, cameraPosition.zoom);
    }

    /**
     * 根据参数创建设置目标位置的{@link CameraUpdate}对象
     *
     * @param target 地图中的坐标
     * @return {@link CameraUpdate}对象
     */
    public static CameraUpdate newTarget(@NonNull Coordinate target) {
        // Sets only the target; zoom, skew and bearing stay −1.
        return new CameraUpdateValue(-1, target, -1, -1);
    }


    /**
     * 根据参数创建设置目标位置和地图缩放值的{@link CameraUpdate}对象.
     * 可以使用在平移地图和缩放地图.
     *
     * @param target 地图中的坐标.
     * @param zoom   地图缩放值.
     * @return {@link CameraUpdate}对象.
     */
    public static CameraUpdate newTargetZoom(@NonNull Coordinate target, double zoom) {
        // Used by CameraController.fitBounds to move to a box centre at a computed zoom.
        return new CameraUpdateValue(-1, target, -1, zoom);
    }

    /**
     * 根据参数创建设置目标位置、地图缩放值、倾斜角度和以天城为参考系地面旋转角度的{@link CameraUpdate}对象.
     *
     * @param target    地图中的坐标
     * @param zoom      地图缩放值
     * @param skewAngle 倾斜角度
     * @param bearing   天城为参考系地面旋转角度
     * @return {@link CameraUpdate}对象
     */
    public static CameraUpdate newTargetZoom(@NonNull Coordinate target,  double zoom, double skewAngle, double bearing) {
        return new CameraUpdateValue(bearing, target, skewAngle, zoom);
    }

    /**
     * 根据zoom创建{@link CameraUpdate}对象.
     *
     * @param zoom 缩放值
     * @return {@link CameraUpdate}对象
     */
    public static CameraUpdate zoom(double zoom) {
        // A zoom of exactly −1 means unset, so animate leaves the distance alone.
        return new CameraUpdateValue(-1, null, -1, zoom);
    }

    /**
     * 根据天城为参考的地面旋转角度创建{@link CameraUpdate}对象
     *
     * @param bearing 天城为参考的地面旋转角度
     * @return {@link CameraUpdate}对象
     */
    public static CameraUpdate rotation(double bearing) {
        // A bearing of exactly −1 reads as unset and animate leaves the bearing alone; other
        // values are stored as given, without wrapping.
        return new CameraUpdateValue(bearing, null, -1, -1);
    }

    public static CameraUpdate skewAngle(double skewAngle) {
        return new CameraUpdateValue(-1, null, skewAngle, -1);
    }

    static final class CameraUpdateValue implements CameraUpdate {
        private final Coordinate target;
        private final double zoom;
        private final double skewAngle;
        private final double bearing;

        CameraUpdateValue(final double bearing, final Coordinate target, final double skewAngle, final double zoom) {
            this.bearing = bearing;
            this.target = target;
            // Skew goes through clampOrFallback with −1 and the MapEngine skew range, while zoom
            // keeps −1 and clamps any other value, so a zoom above MAXIMUM_ZOOM_LEVEL becomes that
            // maximum; bearing is stored unchanged.
            this.skewAngle = MathUtils.clampOrFallback(skewAngle, -1, MapEngine.MINIMUM_SKEW_ANGLE, MapEngine.MAXIMUM_SKEW_ANGLE);
            this.zoom = -1 == zoom ? zoom : MathUtils.clamp(zoom, MapEngine.MINIMUM_ZOOM_LEVEL, MapEngine.MAXIMUM_ZOOM_LEVEL);
        }

        public Coordinate getTarget() {
            return target;
        }

        public double getBearing() {
            return bearing;
        }

        public double getZoom() {
            return zoom;
        }

        public double getSkewAngle() {
            return skewAngle;
        }

        @Override
        public CameraPosition getCameraPosition() {
            // Each call builds a new CameraPosition from the stored values.
            return new CameraPosition.CameraPositionBuilder(this).build();
        }

    }
}
