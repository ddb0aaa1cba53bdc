/*
 * Produces random GUID strings by writing the 128 bits of a random UUID as 32 upper-case hex
 * digits, with no dashes.
 */
package com.solrifen.emap.base.util;

import java.util.UUID;

import self.micromagic.eterna.model.AppData;

/**
 * GUID生成工具类.
 */
public final class GuidUtil {
  private GuidUtil() {
  }

  /**
   * 生成一个新的随机GUID(32位大写的十六进制字符).
   */
  public static String getRandomGuid() {
    return toGuid(UUID.randomUUID());
  }

  /**
   * 在某个请求的数据上下文中生成一个新的随机GUID.
   * 同一上下文中生成的GUID都是不重复的随机值, appData可以为null.
   */
  public static String getRandomGuid(AppData appData) {
    return getRandomGuid();
  }

  private static String toGuid(UUID id) {
    char[] buf = new char[32];
    fill(buf, 0, id.getMostSignificantBits());
    fill(buf, 16, id.getLeastSignificantBits());
    return new String(buf);
  }

  private static void fill(char[] buf, int offset, long bits) {
    // Fills 16 chars from the right: each pass writes the low nibble at offset+i and then shifts
    // the value right by 4 without sign, so the most significant nibble lands first; e.g. bits
    // ending in 0xA1 end the slice with 'A','1'.
    for (int i = 15; i >= 0; i--) {
      buf[offset + i] = Character.toUpperCase(Character.forDigit((int) (bits & 0xF), 16));
      bits >>>= 4;
    }
  }
}
