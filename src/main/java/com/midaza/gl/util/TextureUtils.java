package com.midaza.gl.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextureUtils {

  /**
   * inScaled lets the decoder scale the bitmap to the screen density.
   */
  public static Bitmap decodeResource(Context context, int resId) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inScaled = true;
    return BitmapFactory.decodeResource(context.getResources(),
        resId, options);
  }

  /**
   * Defaults: no repeat, and the bitmap is recycled after upload.
   */
  public static int createTexture(Bitmap bitmap) {
    return createTexture(bitmap, false, true);
  }

  public static int createTexture(Bitmap bitmap, boolean recycle) {
    return createTexture(bitmap, false, recycle);
  }

  /**
   * Create a texture by Bitmap.
   *
   * @param bitmap  Bitmap source
   * @param canRepeat  Repeat texture
   * @param recycle recycle bitmap per create texture
   * @return texture id
   */
  public static int createTexture(Bitmap bitmap, boolean canRepeat, boolean recycle) {
    // Needs a current GL context. Returns 0 without allocating a texture for a null or recycled
    // bitmap. In OpenGL ES 2.0, mipmapping and GL_REPEAT need power-of-two sizes.
    if (bitmap == null || bitmap.isRecycled()) {
      return 0;
    }

    int[] textureIds = new int[1];
    GLES20.glGenTextures(1, textureIds, 0);

    //  Check Texture ids.
    if (textureIds[0] == 0) {
      return 0;
    }

    // Bind the texture handle to a 2D texture.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

    //  Set filtering parameters.
    //  Trilinear minification, linear magnification.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
        GLES20.GL_LINEAR_MIPMAP_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
        GLES20.GL_LINEAR);

    //  Not repeat texture by default.
    if (canRepeat) {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
          GLES20.GL_REPEAT);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
          GLES20.GL_REPEAT);
    } else {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
          GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
          GLES20.GL_CLAMP_TO_EDGE);
    }

    //  Create texture by source bitmap uploading to GPU texture unit.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

    //  Recycle bitmap data if necessary.
    if (recycle) {
      // Recycling right after upload works because texImage2D has already copied the pixels into
      // GL; the mipmaps are built from that copy.
      bitmap.recycle();
    }

    //  Generate texture mipmap's content.
    GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

    //  Unbind current texture.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    // The texture is left unbound. The caller owns the id and must free it with glDeleteTextures
    // on the GL thread.
    return textureIds[0];
  }

}
