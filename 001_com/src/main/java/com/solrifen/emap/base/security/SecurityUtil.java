/*
 * Small static helpers for byte data: reading a stream to its end, base64 encoding, and mapping
 * the low four bits of an int to an upper-case hex digit.
 */
package com.solrifen.emap.base.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * 安全相关的工具类.
 */
public final class SecurityUtil {
  private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

  private SecurityUtil() {
  }

  /**
   * 将输入流中的数据全部读取到字节数组中, 不会关闭输入流.
   */
  public static byte[] stream2ByteArray(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
    byte[] buf = new byte[1024];
    int count;
    // Loops until read returns -1, so an empty stream yields a zero-length array.
    while ((count = in.read(buf)) != -1) {
      out.write(buf, 0, count);
    }
    return out.toByteArray();
  }

  /**
   * 将字节数组编码为BASE64字符串.
   */
  public static String encodeToBase64(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * 将整数的低4位转换为对应的十六进制字符.
   */
  public static char toHex(int value) {
    // Masking keeps only the low nibble, so any int is accepted: toHex(0x2B) gives 'B' and
    // toHex(-1) gives 'F'.
    return HEX_CHARS[value & 0xF];
  }
}
