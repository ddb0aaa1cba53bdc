/*
 * Accumulates per-app access statistics: each addAccess call counts one access and, from the
 * timing item and the current environment info, raises the overtime and error counters that the
 * getters read back.
 */
package com.solrifen.emap.biz.logger;

import self.micromagic.eterna.model.AppData;

/**
 * App访问统计实体类.
 */
class AppAccessInfo {

  /**
   * App的名称
   */
  private final String appName;
  /**
   * 访问数量
   */
  private int count;
  /**
   * 超时的数量
   */
  private int overtime;
  /**
   * 错误的数量(业务filter和filter都有错误)
   */
  private int error1;
  /**
   * 错误的数量(只有filter有错误)
   */
  private int error2;
  
  public AppAccessInfo(String appName) {
    this.appName = appName;
  }
  
  public void addAccess(TimeItem item, AppData appData) {
    count++;
    // An access counts as overtime only when its pass time exceeds 500 and the item is not flagged
    // as an extended long-running one.
    if (item.getPassTime() > 500 && !item.isExtLongTime()) {
      overtime++;
    }
    // error2 counts only extended errors, while error1 also counts accesses whose environment info
    // has reached ERROR level, so error1 is never below error2.
    if (item.isExtError()) {
      error1++;
      error2++;
    } else {
      EnvironmentInfo info = EnvironmentInfo.currentEnvironmentInfo(appData);
      if (info != null) {
        if (info.isErrorInfo()) {
          error1++;
        }
      }
    }
  }

  public String getAppName() {
  	return appName;
  }

  public int getCount() {
  	return count;
  }

  public int getOvertime() {
  	return overtime;
  }

  public int getError1() {
  	return error1;
  }

  public int getError2() {
  	return error2;
  }

}
