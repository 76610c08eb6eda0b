/*
 * Adds a bind step to the layer Renderable contract of draw, release and draw mode.
 */
package com.midaza.gl.render.texture;

import com.midaza.gl.layer.Renderable;

/**
 * 纹理接口
 */
public interface Texture extends Renderable {

    void bind();
}
