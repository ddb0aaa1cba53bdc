/*
 * Null-tolerant string helpers; isEmpty treats only null and "" as empty, so " " is not empty.
 */
package com.solrifen.emap.base.util;

/**
 * 字符串工具类.
 */
public final class StringUtil {
  private StringUtil() {
  }

  /**
   * 将对象转换为字符串, 对象为null时返回null.
   */
  public static String getString(Object obj) {
    return obj == null ? null : obj.toString();
  }

  /**
   * 判断字符串是否为null或空字符串.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
