/*
 * Null-tolerant string helpers for equality, emptiness and conversion.
 */
package com.midaza.gl.util;

public class StringUtils {

  public static boolean isSameString(String src, String dst) {
    // Unlike ObjectUtils.nullSafeEquals, two nulls compare unequal here.
    return src != null && dst != null && src.length() == dst.length() && src.equals(dst);
  }

  public static boolean isEmpty(String str) {
    // Whitespace counts as content, so " " is not empty.
    return  str == null || str.length() == 0;
  }

  public static String toStringOrNull(Object obj) {
    return null == obj ? null : obj.toString();
  }

}
