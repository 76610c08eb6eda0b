/*
 * Draws a logo bitmap from the assets as a textured quad placed in screen pixels. The constructor
 * loads the texture and builds a pass-through shader; setPosition or updateVertices turns the
 * pixel rectangle into clip-space vertices for the current viewport; draw binds texture and
 * attributes and renders the quad as a triangle strip. Nothing is drawn until a quad has been
 * built with a positive viewport size.
 */
package com.midaza.gl.layer2;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.shader.TextureProgram;
import com.midaza.gl.util.BitmapLoader;
import com.midaza.gl.util.TextureUtils;

/**
 * 地图上的 logo：按屏幕像素绘制在所有图层之上。position 是 logo 左上角相对 view 左上角的像素位置，
 * logo 保持位图自身的像素大小。
 */
public class BitmapSprite {

    private static final String LOGO_ASSET = "logo.png";

    private TextureProgram program;
    /**
     * Stays 0 when the asset fails to decode, which draw treats as nothing to show.
     */
    private int textureId;
    private int bitmapWidth;
    private int bitmapHeight;
    private float x = 0;
    private float y = 0;
    private VertexBuffer quad;

    public BitmapSprite(GLContext context) {
        Bitmap logo = BitmapLoader.decodeAsset(context.getContext(), LOGO_ASSET);
        if (logo != null) {
            bitmapWidth = logo.getWidth();
            bitmapHeight = logo.getHeight();
            textureId = TextureUtils.createTexture(logo, false, true);
        }
        // The vertex shader copies a_Position unchanged, so the quad must already be in clip
        // space.
        program = new TextureProgram("attribute vec4 a_Position;\nattribute vec2 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\nvoid main()\n{\n    v_TextureCoordinates = a_TextureCoordinates;\n    gl_Position =  a_Position;\n}",
                "precision mediump float;\nuniform sampler2D u_TextureUnit;\nvarying vec2 v_TextureCoordinates;\nvoid main()\n{\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates);\n}");
    }

    /**
     * Rebuilds the clip-space quad from the position and the viewport size; x y z w then u v per
     * vertex, as in BackgroundLayer.
     */
    public void updateVertices(GLContext context) {
        float width = context.getViewportWidth();
        float height = context.getViewportHeight();
        // Without a viewport size the old quad, or none, is kept instead of dividing by zero.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Pixels map to clip space as 2p/size - 1, with y flipped: in a 1080-wide view, x 20 and a
        // 100-pixel logo give left -0.963 and right -0.778.
        float left = 2 * x / width - 1;
        float right = 2 * (x + bitmapWidth) / width - 1;
        float top = 1 - 2 * y / height;
        float bottom = 1 - 2 * (y + bitmapHeight) / height;
        quad = new VertexBuffer(new float[]{
                left, top, 0.0f, 1.0f, 0.0f, 0.0f,
                left, bottom, 0.0f, 1.0f, 0.0f, 1.0f,
                right, top, 0.0f, 1.0f, 1.0f, 0.0f,
                right, bottom, 0.0f, 1.0f, 1.0f, 1.0f,
        }, 4, null);
    }

    public void setPosition(GLContext context, float x, float y) {
        this.x = x;
        this.y = y;
        updateVertices(context);
    }

    public void draw(GLContext context) {
        if (textureId == 0 || quad == null) {
            return;
        }
        // Depth test is off so map geometry cannot hide the logo.
        context.disableDepthTest();
        program.useProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(program.textureUnitLocation, 0);
        quad.bindAttribute(0, program.positionAttribLocation, 4, 24);
        quad.bindAttribute(4, program.texCoordLocation, 2, 24);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, quad.getVertexCount());
    }
}
