/*
 * Holds environment details for a request or thread before a full EnvironmentInfo exists: the app,
 * the user, a lazily built log series id and a list of temporary log entries. EnvironmentInfo
 * keeps it in the AppData cache slot and reads it when building the real info, which then replays
 * the buffered entries.
 */
package com.solrifen.emap.biz.logger;

import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.mvc.CurrentThread;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import self.micromagic.eterna.model.AppData;

/**
 * 环境的实体类.
 * 用于暂存环境信息.
 */
class EnvData {

  /**
   * 缓存日志的最大数量.
   * <p>
   *   当有超过这个数量的缓存，则立即会生成记录.
   * </p>
   */
  private static final int MAX_TMP_LOG_COUNT = 512 * 12;

  /**
   * app信息
   */
  private IEmapApp app;
  /**
   * 用户信息
   */
  private IUser user;
  /**
   * 环境数据流水号
   */
  private String logId;
  /**
   * 临时记录信息的队列
   */
  private List<Object[]> tempLogList;

  public EnvData(IEmapApp app, IUser user) {
    this.app = app;
    this.user = user;
  }

  /**
   * 获取暂存的日志.
   */
  public List<Object[]> getTempLogs() {
    return this.tempLogList;
  }

  /**
   * 添加环境的暂存的日志.
   */
  public void addTempLog(Object[] params) {
    if (this.tempLogList == null) {
      this.tempLogList = new ArrayList<Object[]>();
    }
    this.tempLogList.add(params);
    // When the list grows past 6144 entries (512 * 12), EnvironmentInfo creation is triggered for
    // the current AppData, and that replays the buffered entries.
    if (this.tempLogList.size() > MAX_TMP_LOG_COUNT) {
      EnvironmentInfo.create(AppData.getCurrentData());
    }
  }

  /**
   * 获取app信息
   */
  public IEmapApp getApp() {
    return this.app;
  }

  /**
   * 设置app信息
   */
  void setApp(IEmapApp app) {
    this.app = app;
  }

  /**
   * 获取用户信息
   */
  public IUser getUser() {
    // A null user is looked up lazily from the current thread and cached for later calls.
    if (this.user == null) {
      user = CurrentThread.getUser();
    }
    return this.user;
  }

  /**
   * 设置用户信息
   */
  public void setUser(IUser user) {
    // The user is set once: a known user is never overwritten and a null argument is ignored.
    if (this.user == null && user != null) {
      this.user = user;
    }
  }

  /**
   * 获取环境数据流水号
   */
  public String getLogId(AppData appData) {
    // The id is fixed on the first call: it is the solrifenLogSeriesId request header when
    // present, otherwise a new id from LoggerTask. Later calls return the cached value.
    if (this.logId == null) {
      String tmpId = null;
      HttpServletRequest req = appData.getHttpServletRequest();
      if (req != null) {
        tmpId = req.getHeader("solrifenLogSeriesId");
      }
      this.logId = tmpId == null ? LoggerTask.createLogSeriesId(appData) : tmpId;
    }
    return this.logId;
  }

}
