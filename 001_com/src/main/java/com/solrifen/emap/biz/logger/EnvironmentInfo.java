/*
 * Builds and holds the logging environment of one request or thread: series id, source type,
 * request headers and parameters, extra fields, user and app, plus a running detail index, error
 * ids and a severity level. The state sits in a single AppData cache slot. At first it holds an
 * EnvData placeholder, which initEnvData, changeApp, addTempLogger and currentLogSeriesId fill in;
 * create replaces it with an EnvironmentInfo. create builds the info from the request or the
 * thread context, replays buffered temporary logs and stores the result. During engine startup an
 * engine-wide info is reused.
 */
package com.solrifen.emap.biz.logger;

import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.biz.container.EmapRequestWrapper;
import com.solrifen.emap.mvc.EmapFilter;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.StringTool;
import self.micromagic.util.ref.BooleanRef;

/**
 * 环境信息类.
 */
public class EnvironmentInfo implements ISysConst {

  /**
   * 引擎环境
   */
  public static final String ENGINE_TIME_TYPE = "start";

  /**
   * 任务环境
   */
  public static final String TASK_TYPE = "task";

  /**
   * others中存放线程名称的标志
   */
  public static final String THREAD_FLAG = "threadName";

  /**
   * others中存放请求路径的标志
   */
  public static final String PATH_FLAG = "URI";

  /**
   * cookie中如果有该标记，则要先记录环境信息.
   */
  public static final String COOKIE_RECORD_ID_FLAG = "_ELR";

  /**
   * 流水号
   */
  private final String logSeriesId;

  /**
   * Source kind: the request scheme, or start, task, thread, or a prefix taken from the thread
   * context.
   */
  private final String type;
  /**
   * Request headers as an alternating name/value list; null outside a request.
   */
  private final Object header;
  /**
   * Form parameters as a name/value list, or the raw query string; null outside a request.
   */
  private final Object param;
  private final Map<String, String> others;

  /**
   * 用户信息
   */
  private final IUser user;
  /**
   * Not final, because changeApp can replace the app after the info is built.
   */
  private IEmapApp app;
  private Object bindData;

  /**
   * 当前记录的有效明细日志索引号.
   */
  private int index;

  /**
   * 信息的ID.
   * <p>
   * 用来标识这条信息，主要用于绑定明细日志
   * </p>
   */
  private String infoId;

  /**
   * 信息的级别.
   */
  private Level level;

  /**
   * 存档时的时间.
   */
  private long storeTime;

  /**
   * 当前环境下的错误信息.
   * <p>
   * 以错误信息为key, 错误的ID为value的map.
   * </p>
  */
  private Map<Throwable, String> errMap;

  private EnvironmentInfo(String logId, String type,
          Object header, Object param, Map<String, String> others,
          IUser user, IEmapApp app) {

    this.logSeriesId = logId;
    this.type = type;
    this.header = header;
    this.param = param;
    this.others = others;
    this.user = user;
    this.app = app;
  }

  /**
   * 创建环境信息.
   */
  public static EnvironmentInfo create(AppData appData) {
    // caches[1] 存放环境信息或暂存的环境数据
    Object tmpObj = appData.caches[ENVIROMENT_INFO];
    EnvData envData;
    // An existing EnvironmentInfo is returned unchanged. Otherwise a new one is built from the
    // EnvData placeholder, or from a fresh placeholder for the current app when the slot is empty.
    if (tmpObj != null) {
      if (tmpObj instanceof EnvironmentInfo) {
        return (EnvironmentInfo) tmpObj;
      } else {
        envData = (EnvData) tmpObj;
      }
    } else {
      envData = new EnvData(AppManager.currentApp(), null);
    }
    EnvironmentInfo info = makeEnvInfo(appData, envData);
    List<Object[]> tempLogs = envData.getTempLogs();
    // Buffered temporary logs are handed over before the info goes into the slot; once it is
    // there, addTempLogger sends entries straight to LoggerTask.
    if (!CollectionUtils.isEmpty(tempLogs)) {
      LoggerTask.addTempLoggers(tempLogs, info);
    }
    appData.caches[ENVIROMENT_INFO] = info;

    return info;
  }

  private static EnvironmentInfo makeEnvInfo(AppData appData, EnvData envData) {
    boolean engineTime = EmapEngine.isEngineTime();
    // During engine startup an already registered engine info is reused. A newly built one is
    // registered with the engine, so later startup logs can share it.
    EnvironmentInfo info = engineTime ? EmapEngine.getEngineEnvInfo() : null;
    if (info == null) {
      // Series id, app and user come from the placeholder, so values set earlier through
      // initEnvData or currentLogSeriesId carry over.
      String logId = envData.getLogId(appData);
      IEmapApp baseApp = envData.getApp();
      IUser baseUser = envData.getUser();
      HttpServletRequest req = appData.getHttpServletRequest();
      if (req == null) {
        info = makeNoneReqEnv(appData, engineTime, logId, baseApp, baseUser);
      } else {
        // The context path is removed from the request URI before the URI is stored in others.
        String path = EmapContext.checkAndRemoveContextPath(req, req.getRequestURI());
        Map<String, String> others = new HashMap<String, String>();
        others.put("remoteAddr", req.getRemoteAddr());
        others.put(PATH_FLAG, path);
        others.put("threadName", Thread.currentThread().getName());
        LoggerTask.initEnvOthers(appData, others);
        // The request scheme, such as http or https, becomes the type.
        info = new EnvironmentInfo(logId, req.getScheme(),
                getReqHeader(req), getReqParam(req), others, baseUser, baseApp);
      }
      if (engineTime) {
        EmapEngine.setEngineEnvInfo(info);
      }
    }
    return info;
  }

  private static EnvironmentInfo makeNoneReqEnv(AppData appData, boolean engineTime,
          String logId, IEmapApp app, IUser user) {
    // caches[14] 存放线程的上下文
    Object context = appData.caches[THREAD_CONTEXT];
    String type = engineTime ? ENGINE_TIME_TYPE : "thread";
    String threadName = Thread.currentThread().getName();
    String threadInfo;
    // The type defaults to start during engine time and to thread otherwise. A Quartz job context
    // turns it into task, with the job key as thread info. Any other context whose string contains
    // a slash is split at the first slash: mq/queueA gives type mq and info queueA.
    if (context == null) {
      threadInfo = null;
    } else if (context instanceof JobExecutionContext) {
      type = TASK_TYPE;
      JobKey taskKey = ((JobExecutionContext) context).getJobDetail().getKey();
      threadInfo = taskKey.toString();
    } else {
      threadInfo = context.toString();
      int index = threadInfo.indexOf('/');
      if (index != -1) {
        type = threadInfo.substring(0, index);
        threadInfo = threadInfo.substring(index + 1);
      }
    }

    Map<String, String> others = new HashMap<String, String>();
    others.put(THREAD_FLAG, threadName);
    if (threadInfo != null) {
      others.put("threadInfo", threadInfo);
    }
    LoggerTask.initEnvOthers(appData, others);

    return new EnvironmentInfo(logId, type, null, null, others, user, app);
  }

  /**
   * 放置基础的环境数据.
   * <p>
   *   放置的前提是环境信息还没有初始化.
   * </p>
   */
  public static void initEnvData(AppData appData, IEmapApp app, IUser user) {
    Object tmp = appData.caches[ENVIROMENT_INFO];
    // Once the real info exists nothing is changed. On a placeholder, the user is set only if
    // still unset and the app only if missing.
    if (tmp != null) {
      if (tmp instanceof EnvironmentInfo) {
        return;
      }
      EnvData envData = (EnvData) tmp;
      envData.setUser(user);
      if (envData.getApp() == null) {
        envData.setApp(app);
      }
    } else {
      EnvData envData = new EnvData(app, user);
      appData.caches[ENVIROMENT_INFO] = envData;
    }
  }

  /**
   * 改变当前的app.
   * <p>
   *   主要用于环境信息(EnvironmentInfo)还未初始化时,修改app信息.
   * </p>
   */
  public static void changeApp(AppData appData, IEmapApp app) {
    // Unlike initEnvData, this overwrites the app, whether the slot holds the placeholder or the
    // finished info.
    Object tmp = appData.caches[ENVIROMENT_INFO];
    if (tmp != null) {
      if (tmp instanceof EnvironmentInfo) {
        ((EnvironmentInfo) tmp).app = app;
      } else {
        ((EnvData) tmp).setApp(app);
      }
    } else {
      EnvData envData = new EnvData(app, null);
      appData.caches[ENVIROMENT_INFO] = envData;
    }
  }

  /**
   * 获取当前线程的环境信息.
   * 如果无对应的环境信息,则为null.
   */
  public static EnvironmentInfo currentEnvironmentInfo(AppData appData) {
    Object tmp = appData.caches[ENVIROMENT_INFO];
    if (tmp != null && tmp instanceof EnvironmentInfo) {
      return (EnvironmentInfo) tmp;
    } else {
      return null;
    }
  }

  /**
   * 获取环境的流水号.
   */
  public static String currentLogSeriesId(AppData appData) {
    Object tmp = appData.caches[ENVIROMENT_INFO];
    if (tmp != null) {
      return tmp instanceof EnvironmentInfo
              ? ((EnvironmentInfo) tmp).getLogSeriesId()
              : ((EnvData) tmp).getLogId(appData);
    }
    // An empty slot gets a bare placeholder, so the id created now is the same id the info uses
    // once it is built.
    EnvData envData = new EnvData(null, null);
    appData.caches[ENVIROMENT_INFO] = envData;
    return envData.getLogId(appData);
  }

  /**
   * 检查是否需要创建一条明细记录.
   */
  public static void checkNeedRecord(AppData appData) {
    Object tmp = appData.caches[ENVIROMENT_INFO];
    HttpServletRequest req = appData.getHttpServletRequest();
    // Only HTTP requests that have no info yet are checked; a non-empty _ELR cookie forces the
    // info to be created immediately.
    if (req == null || tmp instanceof EnvironmentInfo) {
      return;
    }

    Map<String, Object> cookieMap = EmapRequestWrapper.getCookieMap(appData);
    if (!StringTool.isEmpty(cookieMap.get(EnvironmentInfo.COOKIE_RECORD_ID_FLAG))) {
      EnvironmentInfo.create(appData);
    }
  }

  /**
   * 添加一条暂存日志.
   * <p>
   *   与 LoggerTask.addErrorInfoLogger 不同的是,当前并未与明细关联起来.
   *   在环境信息生成后,会根据相关的信息生成一条日志.
   * </p>
   */
  public static void addTempLogger(AppData appData, Object ... params) {
    Object tmp = appData.caches[ENVIROMENT_INFO];
    EnvData envData;
    if (tmp != null) {
      // If the info already exists, the entry is replayed at once as a one-element list; otherwise
      // it is buffered on the placeholder, which is created if needed.
      if (tmp instanceof EnvironmentInfo) {
        LoggerTask.addTempLoggers(
                Collections.singletonList(params),
                (EnvironmentInfo) tmp);
        return;
      } else {
        envData = (EnvData) tmp;
      }
    } else {
      envData = new EnvData(null, null);
      appData.caches[ENVIROMENT_INFO] = envData;
    }
    envData.addTempLog(params);
  }

  public String getType() {
    return this.type;
  }

  public Object getHeader() {
    return this.header;
  }

  public Object getParam() {
    return this.param;
  }

  /**
   * 获取附加的信息.
   */
  public Map<String, String> getOthers() {
    return this.others;
  }

  /**
   * 获取用户的id.
   */
  public String getUserId() {
    return user == null ? null : this.user.getUserId();
  }

  /**
   * 获取当前用户绑定app, 担任的角色.
   */
  public String getRoleId() {
    return this.getRoleId(this.getAppName());
  }

  /**
   * 获取当前用户绑定的app, 担任的角色.
   */
  public String getRoleId(String appName) {
    String roleId = null;
    if (this.user != null) {
      // The role is read from the user item keyed by #e.AR/ plus the app name, for example
      // #e.AR/ROOT when no app is set. A missing role becomes descriptive text, while a missing
      // user gives null.
      roleId = (String) this.user.getItem("#e.AR/".concat(appName));
      if (roleId == null) {
        roleId = "none role in app [" + appName + "]";
      }
    }
    return roleId;
  }

  /**
   * 获取当前的app.
   */
  public IEmapApp getApp() {
    return this.app;
  }

  /**
   * 获取当前app的名称.
   */
  public String getAppName() {
    return this.app != null ? this.app.getName() : "ROOT";
  }

  /**
   * 获取当前log的序号(下一条).
   * <p>
   *   注:该方法有副作用.
   * </p>
   */
  public int getNextIndex() {
    // Pre-increment: the first call returns 1 and the next returns 2.
    return ++this.index;
  }

  /**
   * 获取当前错误的完整ID.
   * @param err   当前的错误信息.
   * @param newErr 传出参数, 表示当前的错误信息是否新的错误.
   */
  public String getErrorId(Throwable err, BooleanRef newErr) {
    // The map compares by identity, so equal but distinct throwables get separate ids. Ids are
    // numbered in insertion order: the first new error gets E-1 and the second E-2. A repeated
    // throwable returns its old id with newErr set to false.
    if (this.errMap == null) {
      this.errMap = new IdentityHashMap<Throwable, String>();
    }
    String id = this.errMap.get(err);
    if (id == null) {
      id = "E-".concat(Integer.toString(this.errMap.size() + 1));
      this.errMap.put(err, id);
      newErr.value = true;
    } else {
      newErr.value = false;
    }
    return id;
  }

  /**
   * 检查当前错误信息是否被记录过.
   */
  public boolean checkError(Throwable err) {
    return this.errMap == null ? false : this.errMap.containsKey(err);
  }

  /**
   * 环境的流水号.
   * <p>
   *   注意:这里的流水号是环境的流水号,使用时不要与明细的流水号搞混.
   * </p>
   */
  public String getLogSeriesId() {
    return this.logSeriesId;
  }

  /**
   * 获取信息的ID.
   */
  public String getInfoId() {
    return this.infoId;
  }

  /**
   * 设置信息的ID.
   */
  public void setInfoId(String id) {
    this.infoId = id;
  }

  /**
   * 获取存档时的时间.
   */
  public long getStoreTime() {
    return this.storeTime;
  }

  /**
   * 设置存档时的时间.
   */
  public void setStoreTime(long time) {
    this.storeTime = time;
  }

  /**
   * 获取绑定数据.
   */
  public Object getBindData() {
    return bindData;
  }

  /**
   * 设置绑定数据.
   */
  public void setBindData(Object bindData) {
    this.bindData = bindData;
  }

  /**
   * 获取信息的级别.
   */
  public String getInfoLevel() {
    return this.level == null ? Level.NORMAL.toString() : this.level.toString();
  }

  /**
   * 设置信息的级别.
   */
  public void setInfoLevelObject(Level level) {
    // The level only rises. HOLD (2) set after ERROR (9) is ignored, and any non-null level
    // replaces an unset one.
    if (level != null && level.isGreater(this.level)) {
      this.level = level;
    }
  }

  /**
   * 判断是否是普通的信息.
   */
  public boolean isNormalInfo() {
    // True while the level is unset, NORMAL or HOLD: WARN.isGreater(null) is true, and WARN's
    // priority 5 exceeds 1 and 2.
    return Level.WARN.isGreater(this.level);
  }

  /**
   * 判断是否是错误信息.
   */
  public boolean isErrorInfo() {
    // Only ERROR counts here; OVERTIME does not.
    return Level.ERROR == this.level;
  }

  public void markHold() {
    this.setInfoLevelObject(Level.HOLD);
  }

  public void markOvertime() {
    this.setInfoLevelObject(Level.OVERTIME);
  }

  public void markError() {
    this.setInfoLevelObject(Level.ERROR);
  }

  /**
   * Flattens the headers into one list that alternates name and value. A single value is kept as a
   * String and repeated values as a String array, for example Accept, text/html, Cookie, [a, b].
   * Names without values are skipped.
   */
  private static Object getReqHeader(HttpServletRequest req) {
    List<Object> header = new ArrayList<Object>();

    Enumeration<?> names = req.getHeaderNames();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      Enumeration<?> values = req.getHeaders(name);
      if (values != null && values.hasMoreElements()) {
        header.add(name);
        String v = (String) values.nextElement();
        if (values.hasMoreElements()) {
          List<String> list = new ArrayList<String>(5);
          list.add(v);
          do {
            list.add((String) values.nextElement());
          } while (values.hasMoreElements());
          header.add(list.toArray(new String[list.size()]));

        } else {
          header.add(v);
        }
      }
    }

    return header;
  }

  private static Object getReqParam(HttpServletRequest req) {
    // Form-encoded requests give a name/value list built like the header list, with a String array
    // for a repeated parameter. Other requests keep only the raw query string, which is null when
    // there is none.
    if (EmapFilter.isFormEncoded(req)) {
      List<Object> param = new ArrayList<Object>();

      Enumeration<?> names = req.getParameterNames();
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        String[] values = req.getParameterValues(name);
        if (values != null && values.length > 0) {
          param.add(name);
          if (values.length == 1) {
            param.add(values[0]);
          } else {
            param.add(values);
          }
        }
      }

      return param;

    } else {
      return req.getQueryString();
    }
  }

  /**
   * 信息的级别.
   */
  public enum Level {

    /**
     * 错误
     */
    ERROR(9),
    /**
     * 超时
     */
    OVERTIME(6),
    /**
     * 警告信息
     */
    WARN(5),
    /**
     * 保留信息
     */
    HOLD(2),
    /**
     * 正常信息
     */
    NORMAL(1);

    /**
     * Holds the name of every level except NORMAL; isSerious tests a level name string against it.
     */
    private static Map<String, Boolean> seriousIndex = new HashMap<String, Boolean>();

    static {
      seriousIndex.put(ERROR.toString(), Boolean.TRUE);
      seriousIndex.put(OVERTIME.toString(), Boolean.TRUE);
      seriousIndex.put(WARN.toString(), Boolean.TRUE);
      seriousIndex.put(HOLD.toString(), Boolean.TRUE);
    }

    public static boolean isSerious(String levelName) {
      return seriousIndex.containsKey(levelName);
    }

    private int priority;

    private Level(int level) {
      this.priority = level;
    }

    /**
     * A null argument counts as lower than every level.
     */
    public boolean isGreater(Level other) {
      return other == null || this.priority > other.priority;
    }

    public int getPriority() {
      return this.priority;
    }

  }

}
