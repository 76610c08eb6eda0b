/*
 * Bounds values to a range, either by clamping or by replacing out-of-range input with a fallback.
 */
package com.midaza.gl.util;

public class MathUtils {

  public static float clamp(float val, float min, float max) {
    // Because max is applied before min, a min above max makes the result max.
    float res = Math.max(min, val);
    return Math.min(res, max);
  }

  public static double clamp(double val, double min, double max) {
    double res = Math.max(min, val);
    return Math.min(res, max);
  }

  public static double clampOrFallback(double val, double fallback, double min, double max) {
    // Out-of-range input yields fallback, not the nearest bound; NaN fails both tests and also
    // yields fallback.
    return val >= min && val <= max ? val : fallback;
  }
}
