/*
 * Receives start and end notices from CameraController's stepped camera animations.
 */
package com.midaza.gl.camera;

public interface CameraAnimCallback {
    void onAnimStart();

    void onAnimEnd();
}
