/*
 * Offers tagged and untagged log, info and error entry points; the untagged overloads forward with
 * a null tag.
 */
package com.midaza.gl.util;

//  Logging calls are no-ops.
public class Logger {
  public static void log(String tag, String message) {
  }

  public static void log(String message) {
    log(null, message);
  }

  public static void logInfo(String tag, String message) {
  }

  public static void logInfo(String message) {
    logInfo(null, message);
  }

  public static void logError(String tag, String message) {
  }
}
