/*
 * Abstract layer holding a name, a GL context, a visibility flag and a depth value. draw gates on
 * visibility and delegates to drawContent, which subclasses implement; release does nothing and
 * the draw mode defaults to triangle strips.
 */
package com.midaza.gl.layer2;

import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.layer.Layer;

public abstract class BaseLayer implements Layer {
    protected final String name;
    protected final GLContext context;
    protected boolean visible = true;
    protected float depth= 0.0f;

    public BaseLayer(GLContext glContext, String name) {
        this.context = glContext;
        this.name = name;
    }

    /**
     * Only this constructor sets depth; the other leaves it at 0.
     */
    public BaseLayer(GLContext glContext, String name, float depth) {
        this.name = name;
        this.context = glContext;
        this.depth = depth;
    }

    public GLContext getContext() {
        return context;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void draw(GLContext glContext) {
        // A hidden layer skips drawContent entirely.
        if (!visible) return;
        drawContent(glContext);
    }

    protected abstract void drawContent(GLContext glContext);

    @Override
    public void release() {

    }

    @Override
    public int getDrawMode() {
        return GLES20.GL_TRIANGLE_STRIP;
    }

}
