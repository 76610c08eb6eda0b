/*
 * Immutable camera goal of target, zoom, skew angle and bearing, where −1 or a null target marks a
 * part that CameraController.animate leaves unchanged. Instances come from CameraPositionBuilder,
 * which copies the values out of a CameraUpdateValue.
 */
package com.midaza.gl.camera;

import com.midaza.gl.geometry.Coordinate;

public class CameraPosition {
    public final Coordinate target;
    public final double bearing;
    public final double skewAngle;
    public final double zoom;

    CameraPosition(Coordinate target, double zoom, double skewAngle, double bearing) {
        this.target = target;
        this.bearing = bearing;
        this.skewAngle = skewAngle;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        CameraPosition that = (CameraPosition) o;
        // Two null targets match; a null target never matches a set one.
        if (target != null) {
            if (!target.equals(that.target)) {
                return false;
            }
        } else if (that.target != null) {
            return false;
        }

        // Doubles are compared exactly, so values that differ by rounding do not match.
        if (zoom != that.zoom) {
            return false;
        }

        if (skewAngle != that.skewAngle) {
            return false;
        }

        if (bearing != that.bearing) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Only the target enters the hash, which stays consistent with equals; positions differing
        // only in zoom, skew or bearing share a hash.
        result = 31 * result + (target != null ? target.hashCode() : 0);
        return result;
    }

    public static final class CameraPositionBuilder {
        private Coordinate target = null;

        private double bearing = -1;

        private double skewAngle = -1;

        private double zoom = -1;

        /**
         * A null update leaves every part at −1 with a null target, giving a position that changes
         * nothing.
         */
        public CameraPositionBuilder(CameraUpdateFactory.CameraUpdateValue cameraUpdate) {
            if (cameraUpdate != null) {
                this.bearing = cameraUpdate.getBearing();
                this.target = cameraUpdate.getTarget();
                this.skewAngle = cameraUpdate.getSkewAngle();
                this.zoom = cameraUpdate.getZoom();
            }
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, skewAngle, bearing);
        }
    }
}
