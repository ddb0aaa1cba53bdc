package com.solrifen.emap.pedestal.app;

/**
 * 应用状态
 */
public enum EmapAppStatus {

  /**
   * Reordering these constants changes their ordinal() and compareTo() results.
   */
  DESTROYED, // 已被销毁 
  WAITING, // 等待加载 
  INITIALIZING, // 初始化中 
  VALID, // 已初始化完成 
  INVALID, // 已标记为无效 
  DESTROYING, // 销毁中 
  FAILT // 已经加载失败
}
