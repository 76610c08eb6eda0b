/*
 * Compares two references for equality, treating two nulls as equal and exactly one null as
 * unequal.
 */
package com.midaza.gl.util;

public final class ObjectUtils {

  public static boolean nullSafeEquals(Object src, Object dst) {
    if (null == src && null == dst) return true;
    if (null == src || null == dst) return false;
    return src.equals(dst);
  }

}
