/*
 * Abstract texture base that holds the load state, pixel size and GL texture name. getDrawMode
 * reports triangle strips, bind does nothing, and release deletes the GL texture only when
 * loadState is 1 and the id is nonzero.
 */
package com.midaza.gl.render.texture;

import android.opengl.GLES20;

/**
 * 纹理基类
 */
public abstract class BaseTexture implements Texture {
    /**
     * 纹理加载状态: 0 未就绪, 1 就绪, -1 加载失败
     */
    protected int loadState = 0;
    /**
     * 纹理宽度
     */
    protected int width = 0;
    /**
     * 纹理高度
     */
    protected int height = 0;
    /**
     * 纹理ID
     */
    protected int textureId;

    @Override
    public void bind() {
    }

    @Override
    public int getDrawMode() {
        return GLES20.GL_TRIANGLE_STRIP;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }


    /**
     * Must run on the thread whose GL context owns the texture; loadState and textureId keep their
     * values after the deletion.
     */
    public void release() {
        if (loadState == 1 && textureId != 0) {
            /* Delete the texture */
            int[] textures = {
                    textureId
            };
            GLES20.glDeleteTextures(1, textures, 0);
        }
    }

}
