/*
 * Full-screen background layer that clears the color and depth buffers each frame and, once a
 * bitmap texture is loaded, draws it over the whole viewport. Without a texture the layer falls
 * back to a plain clear color, which takes effect only after applyClearColor sets it as GL clear
 * state. setReady lazily compiles the texture shader the first time the layer becomes ready, and
 * uploadBitmap or setDrawable replace the texture and quad. While ready is true, setColor is
 * ignored.
 */
package com.midaza.gl.layer2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

import com.midaza.gl.GLContext;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.shader.TextureProgram;
import com.midaza.gl.util.BitmapLoader;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.TextureUtils;

/**
 * Clears the color and depth buffers and draws an optional background texture
 */
public class BackgroundLayer extends BaseLayer {

    /**
     * Four rows of 6 floats (24 bytes) each: a clip-space position (x, y, z, w) then a texture
     * coordinate (s, t); drawn as a strip, top-left, bottom-left, top-right, bottom-right make two
     * triangles covering -1..1 on both axes.
     */
    private static final float[] QUAD_VERTICES = {
            -1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            -1.0f, -1.0f, 0.0f, 1.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 1.0f,
    };
    private TextureProgram program = null;
    private float red = 1.0f;
    private float green = 1.0f;
    private float blue = 1.0f;
    private boolean ready = false;
    private int textureId;
    /**
     * -1 ensures the first setDrawable call always decodes and uploads.
     */
    private int drawableResId = -1;
    private VertexBuffer quad;


    public BackgroundLayer(GLContext context, float red, float green, float blue) {
        super(context, "Background");
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public BackgroundLayer(GLContext context, String bitmapAssetName, int textureBackgroundColor) {
        super(context, "Background");
        // If the asset cannot be decoded, the layer is left not ready and the given color becomes
        // the clear color instead.
        Bitmap background = BitmapLoader.decodeAsset(context.getContext(), bitmapAssetName);
        if (background != null) {
            setReady(true);
            uploadBitmap(background);
        } else {
            setReady(false);
            setColor(textureBackgroundColor);
        }
    }

    private void uploadBitmap(Bitmap bitmap) {
        // glDeleteTextures is a GL call, so replacing an existing texture must happen on the
        // thread that owns the GL context.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        this.textureId = TextureUtils.createTexture(bitmap, false, true);
        quad = new VertexBuffer(QUAD_VERTICES, 4, null);
        setReady(true);
    }

    public void setColor(@ColorInt int color) {
        // Once a texture is loaded the color is locked; a call after that has no effect.
        if (!ready) {
            this.red = ColorUtils.redComponent(color);
            this.green = ColorUtils.greenComponent(color);
            this.blue = ColorUtils.blueComponent(color);
        }
    }

    @Override
    public void draw(GLContext glContext) {
        // The clear happens before the ready checks, so a color-only background still gets cleared
        // every frame; this override also bypasses the base class visibility check.
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        if (!ready) return;
        if (textureId == 0) return;
        drawContent(glContext);
    }

    @Override
    protected void drawContent(GLContext glContext) {
        // Depth testing is turned off so the quad at z 0 is not rejected by depth values already
        // in the buffer.
        glContext.disableDepthTest();
        program.useProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads unit 0, matching the glActiveTexture(GL_TEXTURE0) binding above.
        GLES20.glUniform1i(program.textureUnitLocation, 0);
        // Both attributes share the 24-byte stride; the texture coordinate starts after the 4
        // position floats.
        quad.bindAttribute(0, program.positionAttribLocation, 4, 24);
        quad.bindAttribute(4, program.texCoordLocation, 2, 24);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, quad.getVertexCount());
    }

    public void applyClearColor() {
        // Alpha is fixed at 1 so the cleared background is opaque.
        GLES20.glClearColor(red, green, blue, 1.0f);
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        // The program is built at most once and is kept when ready later becomes false.
        if (ready && program == null) {
            program = new TextureProgram("attribute vec4 a_Position;\nattribute vec2 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\nvoid main()\n{\n    v_TextureCoordinates = a_TextureCoordinates;\n    gl_Position =  a_Position;\n}",
                    "precision mediump float;\nuniform sampler2D u_TextureUnit;\nvarying vec2 v_TextureCoordinates;\nvoid main()\n{\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates);\n}");
        }
    }

    public boolean setDrawable(@DrawableRes int res) {
        // Re-requesting the current resource returns early without decoding or re-uploading; the
        // method returns true on every path.
        if (this.drawableResId == res) {
            return true;
        }
        Bitmap bitmap = TextureUtils.decodeResource(context.getContext(), res);
        uploadBitmap(bitmap);
        this.drawableResId = res;
        return true;
    }
}
