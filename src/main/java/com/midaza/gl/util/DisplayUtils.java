package com.midaza.gl.util;

import android.content.Context;

public final class DisplayUtils {

  private DisplayUtils() {
  }

  /**
   * Rounds to the nearest pixel, so 0.5 dp is still 1 px on mdpi.
   */
  public static int dpToPx(Context context, float dp) {
    return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
  }
}
