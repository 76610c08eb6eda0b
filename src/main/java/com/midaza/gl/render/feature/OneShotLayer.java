/*
 * Base for layers that are built once from an AreaLineLayer style and then drawn every frame. draw
 * is final and acts as the gate. The first call moves state from -1 to 0 and runs onInit, where a
 * subclass starts its build. Calls made while state is 0 do nothing. Once the subclass sets state
 * to 1, every call goes to onDraw. elevation is fixed at construction from the style height.
 */
package com.midaza.gl.render.feature;

import com.midaza.gl.GLContext;
import com.midaza.gl.layer.GlResource;
import com.midaza.gl.layer2.AreaLineLayer;
import com.midaza.gl.shader.LightingShader;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class OneShotLayer extends GlResource {

    protected final float elevation;
    protected LightingShader program;
    protected AreaLineLayer.StyleKey layerConfig;
    protected AreaLineLayer owner;
    // -1: not started, 0: building, 1: ready to draw
    protected AtomicInteger state = new AtomicInteger(-1);

    public OneShotLayer(AreaLineLayer owner, AreaLineLayer.StyleKey layerConfig) {

        this.layerConfig = layerConfig;
        this.owner = owner;
        // Style height in view units plus a small lift; e.g. height 2 with skew angle 4 gives
        // 0.5003.
        elevation = layerConfig.height / owner.getContext().getSkewAngle() + 0.0003f;
    }

    public void setProgram(LightingShader program) {
        this.program = program;
    }

    protected abstract void onInit();

    protected abstract void onDraw(GLContext gl);

    @Override
    public final void draw(GLContext gl) {
        if (state.compareAndSet(-1, 0)) {
            onInit();
            return;
        }

        if (state.get() == 0) {
            return;
        }

        onDraw(gl);
    }
}
