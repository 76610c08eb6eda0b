package com.midaza.gl.camera;

/**
 * 相机变化, built by {@link CameraUpdateFactory} and applied by CameraController.animate.
 */
public interface CameraUpdate {
    CameraPosition getCameraPosition();
}
