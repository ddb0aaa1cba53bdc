/*
 * Wraps one shared Jackson ObjectMapper. parse2Obj checks the outer brackets to choose Map or List
 * and turns any parse error into null. toString serialises with the configured date format and
 * wraps failures in IllegalArgumentException.
 */
package com.solrifen.emap.base.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * JSON处理工具类.
 */
public final class JSONUtil {
  /**
   * 日期按平台数据输出的格式(yyyy-MM-dd HH:mm:ss, 本地时区)输出.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
      .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
      .setTimeZone(TimeZone.getDefault());

  private JSONUtil() {
  }

  /**
   * 将JSON格式的字符串解析为对象.
   * JSON对象解析为Map, JSON数组解析为List; 若字符串不是JSON对象或数组,
   * 则返回null, 调用者可以再按普通字符串处理.
   */
  public static Object parse2Obj(String str) {
    if (str == null) {
      return null;
    }
    String tmp = str.trim();
    // A trimmed string shorter than two chars cannot hold both brackets, e.g. "{" returns null
    // without being parsed.
    if (tmp.length() < 2) {
      return null;
    }
    char first = tmp.charAt(0);
    char last = tmp.charAt(tmp.length() - 1);
    Class<?> type;
    if (first == '{' && last == '}') {
      type = Map.class;
    } else if (first == '[' && last == ']') {
      type = List.class;
    } else {
      return null;
    }
    try {
      // FAIL_ON_TRAILING_TOKENS makes input like "{}{}" fail, so it returns null rather than the
      // first object.
      return MAPPER.readValue(tmp, type);
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * 将对象转换为JSON格式的字符串.
   */
  public static String toString(Object obj) {
    try {
      return MAPPER.writeValueAsString(obj);
    } catch (JsonProcessingException ex) {
      // The failure surfaces as an unchecked exception, so callers need no try block.
      throw new IllegalArgumentException("Can't trans [" + obj + "] to json.", ex);
    }
  }
}
