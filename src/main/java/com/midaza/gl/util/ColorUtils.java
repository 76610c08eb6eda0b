/*
 * Converts packed ARGB ints into per-channel floats from 0 to 1 and parses color strings with a
 * fallback; for example, a red byte of 0x80 gives 128/255, about 0.502.
 */
package com.midaza.gl.util;

import android.graphics.Color;
import android.support.annotation.ColorInt;

import java.util.Random;

public final class ColorUtils {

  private static Random random = new Random();

  public static float redComponent (@ColorInt int color) {
    return Color.red(color) / 255f;
  }

  public static float greenComponent (@ColorInt int color) {
    return Color.green(color) / 255f;
  }

  public static float blueComponent (@ColorInt int color) {
    return Color.blue(color) / 255f;
  }

  public static float alphaComponent (@ColorInt int color) {
    return Color.alpha(color) / 255f;
  }

  public static int parseColorOrDefault (String colorStr, int def) {
    try {
      // Any exception from parseColor, such as for a malformed string, yields def.
      return Color.parseColor(colorStr);
    } catch (Exception e) {
      return def;
    }
  }

}
