package com.midaza.gl.render.feature;

import android.opengl.GLES20;

import com.midaza.gl.GLContext;

/**
 * Base of per-frame drawables whose owner calls update(GLContext) every frame; draw forwards to it.
 */
public abstract class Renderable implements com.midaza.gl.layer.Renderable {

    public abstract void update(GLContext gl);

    @Override
    public void draw(GLContext gl) {
        update(gl);
    }

    @Override
    public void release() {

    }

    /**
     * Same value for every instance, so it only acts as an equal sort key among labels.
     */
    @Override
    public int getDrawMode() {
        return GLES20.GL_TRIANGLE_STRIP;
    }
}
