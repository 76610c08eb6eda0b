package com.midaza.gl.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Decodes the built-in icons, which are PNG images written as Base64 text.
 */
public final class BitmapDecoder {

  private BitmapDecoder() {
  }

  /**
   * Base64.DEFAULT skips line breaks in the text. Returns null when the text is not Base64 or
   * not an image.
   */
  public static Bitmap decodeBitmap(String base64) {
    try {
      byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
