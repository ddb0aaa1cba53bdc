/*
 * Hands out slf4j loggers named by a class name prefixed with "online." or "error.", so the two
 * channels can be routed separately in logging configuration; the no-argument variants take the
 * class from EmapTool.getCallerClass.
 */
package com.solrifen.emap.base.util;

import com.solrifen.emap.base.core.EmapTool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工具类.
 */
public final class LogUtil {
  private LogUtil() {
  }

  /**
   * 获取在线信息日志对象.
   */
  public static Logger getOnlineLog() {
    return getOnlineLog(EmapTool.getCallerClass());
  }

  /**
   * 获取在线信息日志对象.
   */
  public static Logger getOnlineLog(Class cls) {
    return getOnlineLog(cls.getName());
  }

  /**
   * 获取在线信息日志对象.
   */
  public static Logger getOnlineLog(String cls) {
    // For class a.B this yields the logger "online.a.B".
    return LoggerFactory.getLogger("online." + cls);
  }

  /**
   * 获取错误信息日志对象.
   */
  public static Logger getErrorLog(Class cls) {
    return getErrorLog(cls.getName());
  }

  /**
   * 获取错误信息日志对象.
   */
  public static Logger getErrorLog(String cls) {
    return LoggerFactory.getLogger("error." + cls);
  }

  /**
   * 获取错误信息日志对象.
   */
  public static Logger getErrorLog() {
    return getErrorLog(EmapTool.getCallerClass());
  }
}
