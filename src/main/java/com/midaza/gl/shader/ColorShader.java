package com.midaza.gl.shader;

import android.opengl.GLES20;
import android.support.annotation.ColorInt;

import com.midaza.gl.util.ColorUtils;

/**
 * Flat colour program: one u_Color for the whole draw, alpha taken from u_Opacity.
 */
public class ColorShader extends LightingShader {

    public final int colorLocation = GLES20.glGetUniformLocation(programId, "u_Color");

    public ColorShader(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public void setColor(@ColorInt int color) {
        // w is 1: the colour's alpha reaches the shader through setOpacity, which multiplies it in.
        GLES20.glUniform4f(colorLocation, ColorUtils.redComponent(color), ColorUtils.greenComponent(color),
                ColorUtils.blueComponent(color), 1.0f);
    }
}
