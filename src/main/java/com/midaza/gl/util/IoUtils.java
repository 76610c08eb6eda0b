package com.midaza.gl.util;

import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

  private IoUtils() {
  }

  /**
   * Closes quietly: a null stream is skipped and an IOException is swallowed.
   */
  public static void close(Closeable closeable) {
    if (closeable == null) return;
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }

  public static boolean isMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }
}
