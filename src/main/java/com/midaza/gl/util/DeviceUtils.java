package com.midaza.gl.util;

public class DeviceUtils {

  private DeviceUtils() {
  }

  /**
   * Decided without a Context, from the runtime alone: at most two cores or a heap limit of at
   * most 128 MB counts as low end.
   */
  public static boolean isLowEndDevice() {
    Runtime runtime = Runtime.getRuntime();
    return runtime.availableProcessors() <= 2 || runtime.maxMemory() <= 128L * 1024 * 1024;
  }
}
