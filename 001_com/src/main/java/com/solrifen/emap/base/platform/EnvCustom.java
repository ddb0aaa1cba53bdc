/*
 * Environment values as plain getters: local clock time and date in several forms, database time
 * queried through DaoService on each call, details of the user bound to the current thread, and
 * random GUIDs. User getters return null, or false for isAdmin, when no user is bound.
 */
package com.solrifen.emap.base.platform;

import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.util.GuidUtil;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.mvc.CurrentThread;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import self.micromagic.util.FormatTool;
import self.micromagic.util.container.ValueContainerMap;

public class EnvCustom implements ISysConst {

  private final DaoService daoService;

  public EnvCustom() {
    this.daoService = new DaoService();
  }

  /**
   * 当前系统时间
   */
  public Timestamp getCurrentDatetime() {
    // Local server clock, unlike getDataBaseTime, which asks the database.
    return new Timestamp(System.currentTimeMillis());
  }

  /**
   * 当前系统时间的字串
   *
   * @see self.micromagic.util.FormatTool#formatDatetime
   */
  public String getCurrentDatetimeString() {
    return FormatTool.formatDatetime(this.getCurrentDatetime());
  }

  /**
   * 当前系统时间的长整数形式
   */
  public Long getCurrentDatetimeLong() {
    return new Long(this.getCurrentDatetime().getTime());
  }

  /**
   * 当前系统日期
   */
  public java.sql.Date getCurrentDate() {
    return new java.sql.Date(System.currentTimeMillis());
  }

  /**
   * 当前系统年份
   */
  public int getCurrentYear() {
    // Uses the default time zone and locale.
    Calendar calendar = Calendar.getInstance();
    return calendar.get(Calendar.YEAR);
  }

  /**
   * 当前系统月份
   *
   * @return 1-12
   */
  public int getCurrentMonth() {
    Calendar calendar = Calendar.getInstance();
    // Calendar.MONTH counts from 0, so March gives 2 and the result is 3.
    return calendar.get(Calendar.MONTH) + 1;
  }

  /**
   * 当前用户是否为系统管理员
   */
  public boolean isAdmin() {
    IUser user = CurrentThread.getUser();
    return user == null ? false : user.isAdmin();
  }

  /**
   * 当前用户Id
   */
  public String getCurrentUserId() {
    IUser user = CurrentThread.getUser();
    return user == null ? null : user.getUserId();
  }

  /**
   * 当前用户的属性项
   */
  public Map<String, String> getCurrentUserItems() {
    IUser user = CurrentThread.getUser();
    if (user == null) {
      return null;
    }
    // Each call builds a new map over this user through UserItemContainer.
    ValueContainerMap map = ValueContainerMap.create(new UserItemContainer(user));
    map.setLoadOldValue(false);
    map.setKeepEntry(false);
    return map;
  }

  /**
   * 当前用户名称
   */
  public String getCurrentUserName() {
    IUser user = CurrentThread.getUser();
    return user == null ? null : user.getUserName();
  }

  /**
   * 当前用户角色
   */
  public String getCurrentRole() {
    IUser user = CurrentThread.getUser();
    return user == null ? null : user.getRoleId();
  }

  /**
   * 生成新的WID
   */
  public String getNextWID() {
    // Same generator as getGuid, so a WID and a GUID have the same form.
    return GuidUtil.getRandomGuid();
  }

  /**
   * 生成新的GUID
   */
  public String getGuid() {
    return GuidUtil.getRandomGuid();
  }

  /**
   * 数据库时间
   */
  public Timestamp getDataBaseTime() {
    // Each call runs a database query; the String and Long variants call this again, so each of
    // them costs one query too.
    return new Timestamp(this.daoService.getDataBaseTime());
  }

  /**
   * 数据库时间的字符串形式
   *
   * @see self.micromagic.util.FormatTool#formatDatetime
   */
  public String getDataBaseTimeString() {
    return FormatTool.formatDatetime(this.getDataBaseTime());
  }

  /**
   * 数据库时间的长整数形式
   */
  public Long getDataBaseTimeLong() {
    return new Long(this.getDataBaseTime().getTime());
  }

}
