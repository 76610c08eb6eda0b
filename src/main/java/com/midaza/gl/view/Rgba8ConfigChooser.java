package com.midaza.gl.view;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGB888 config with 16 bit depth and 4x multisampling, or without multisampling
 * where the display has none
 */

class Rgba8ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    @Override
    public  EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // EGL_NONE must stay last; it terminates the key/value attribute list.
        int[] configAttrs = {
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, 4,
                EGL10.EGL_NONE
        };
        EGLConfig[] configOut = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested; the first match is used.
        egl.eglChooseConfig(display, configAttrs, configOut, configOut.length,
                numConfigs);

        if (numConfigs[0] == 0) {

            // No config supports 4x multisampling with these sizes on this display, so the list
            // is cut before the multisampling pairs and the same sizes are asked for without it.
            configAttrs[14] = EGL10.EGL_NONE;
            egl.eglChooseConfig(display, configAttrs, configOut, configOut.length, numConfigs);
        }
        if (numConfigs[0] == 0) {
            return null;
        }

        return configOut[0];
    }
}
