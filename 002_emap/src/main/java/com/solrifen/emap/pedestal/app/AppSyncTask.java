/*
 * Replicates cluster changes between servers through shared database tables, with Eterna queries
 * and updates doing the reads and writes. addSyncInfo records a bean method call and addDfileSync
 * records file content. The scheduled execAppSync replays on this server the records written by
 * other servers: file records first, via execDfileSync, then operation records, which trigger app
 * reloads, checks or reflective bean calls. File-sync progress and this deployment's flag are kept
 * in a locked local store file by maintainDeployInfo. init must run first: it resolves the Eterna
 * object ids and moves maxSyncId off -1, which turns operation replay on, and a thread-local flag
 * keeps replayed calls from being recorded again.
 */
package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.base.common.EternaTool;
import com.solrifen.emap.base.common.FileTool;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.base.core.EmapInitThread;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.IEmapComponent;
import com.solrifen.emap.base.util.GuidUtil;
import com.solrifen.emap.biz.container.ContainerManager;
import com.solrifen.emap.biz.container.RandomAccessFileInputStream;
import com.solrifen.emap.biz.task.IEmapTask;
import com.solrifen.emap.biz.task.TaskScheduled;
import com.solrifen.emap.core.ext.PackHandler;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.dao.ds.InitialDataSource;
import com.solrifen.emap.pedestal.core.AppManageService;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import self.micromagic.dbvm.DataBaseLocker;
import self.micromagic.eterna.dao.Query;
import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.dao.Update;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.MemoryStream;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;

/**
 * 应用集群更改同步的类.
 *
 */
@Component
public class AppSyncTask implements IEmapTask, IEmapComponent {

  private static final Logger LOG = EmapTool.createSlf4jLogger();

  /**
   * 文件类型, 普通文件.
   */
  public static final int DFILE_TYPE_FILE = 0;

  /**
   * 文件类型, 属部署结构文件.
   */
  public static final int DFILE_TYPE_DEPLOY = 1;

  /**
   * 文件类型, PAK文件, 保持不变.
   */
  public static final int DFILE_TYPE_PAK = 16;

  /**
   * 文件类型, PAK文件, 先删除后保持不变.
   */
  public static final int DFILE_TYPE_PAK_CLEAR = 17;

  /**
   * 操作参数的分隔符.
   */
  private static final String OPT_PARAM_SPLIT = "/;  \t \t  \r\n";
  /**
   * 表示<code>null</code>的字符串.
   */
  private static final String OPT_NULL_PARAM = "<EMAP \t  \tnull>";

  /**
   * Written as serverFlag on every operation record added here; execAppSync0 skips rows carrying
   * this value so a server never replays its own operations.
   */
  private static final String RUNTIME_NAME = DataBaseLocker.getRuntimeName();

  /**
   * 部署信息文件中部署标识的编码.
   */
  private static final String DFILE_CHARSET = "8859_1";

  /**
   * Marker returned by getDfileData when the stored data reads back as null; callers test it by
   * identity and treat it as "no content", which deletes a plain file, stops after a PAK clear, or
   * skips PackHandler.
   */
  private static final InputStream EMPTY_STREAM = new ByteArrayInputStream(new byte[0]);

  /**
   * Levels returned by execOneSync and execSpecialSync, kept per batch in execAppSync0: ALL (after
   * a $BASE reload) skips every later row in the batch, NOBASE (after reInit) lets only $BASE rows
   * act, NONE processes everything.
   */
  private static final int BREAK_LEVEL_ALL = 2;
  private static final int BREAK_LEVEL_NOBASE = 1;
  private static final int BREAK_LEVEL_NONE = 0;

  /**
   * Set by the first init call; later instances do not replace it.
   */
  private static AppSyncTask instance;

  /**
   * Non-null only while execAppSync replays operations; addSyncInfo checks it so a replayed change
   * is not recorded and echoed back to the other servers.
   */
  private static ThreadLocal<Boolean> syncFlag = new ThreadLocal<Boolean>();

  /**
   * 获取唯一的实例.
   */
  public static AppSyncTask getInstance() {
    return instance;
  }

  /**
   * 判断当前是否在执行同步任务.
   */
  public static boolean isSyncTask() {
    return syncFlag.get() != null;
  }

  private static final String SYNC_ID = "syncId";
  private static final String DFILE_ID = "dfileId";

  /**
   * Cached canonical, interned path of the deploy info store, or "" when it could not be created;
   * getDeployInfoFile sets it once and keeps even the empty result.
   */
  private static String deployInfoFile;

  /**
   * Highest file-record id applied by this deployment; maintainDeployInfo re-reads it from the
   * store on every call, so it picks up progress made by other processes sharing the file.
   */
  private static long maxDfileSyncId;
  /**
   * Random GUID kept in the store file after the id; stamped on records added here so
   * execDfileSync0 can skip records from this same deployment. Null until first read.
   */
  private static String dfileDeployFlag;

  @Autowired
  private DaoService daoService;
  @Autowired
  private AppManager appManager;
  @Autowired
  private AppManageService appManageService;

  /**
   * Ids of the Eterna queries and updates, resolved by name in init; they stay 0 until then.
   */
  private int addSyncId;
  private int listSyncId;
  private int addDfileSyncId;
  private int modifyDfileSyncId;
  private int listDfileSyncId;
  private int getDfileSyncIdId;
  private int getDfileSyncDataId;
  /**
   * Last operation id seen; -1 means init has not read the current maximum, and execAppSync skips
   * operation replay until it has.
   */
  private long maxSyncId = -1;

  /**
   * 添加同步信息.
   *
   * @param appName
   *          当前应用名
   * @param beanId
   *          需要调用的Spring Bean的ID
   * @param methodName
   *          需要调用的方法名
   * @param params
   *          需要调用的方法的参数值
   */
  public void addSyncInfo(String appName, String beanId, String methodName,
      String... params) {
    // Nothing is recorded outside cluster mode, during replay, in test mode, in a clear task or on
    // the init thread.
    if (!EmapContext.isCluster() || isSyncTask() || EmapEngine.isTestMode()
        || ContainerManager.isClearTask() || EmapInitThread.isInitThread()) {
      return;
    }
    try {
      EternaFactory factory = EternaTool.getDefaultFactory();
      Update add = factory.createUpdate(addSyncId);
      // The root app's sequence orders the records; execAppSync0 reads them in batches starting
      // from its own maxSyncId.
      long nextSeq = EternaTool.getNextSequence(
          appManager.getRootApp(false), SYNC_ID);
      add.setObject(SYNC_ID, Long.valueOf(nextSeq));
      add.setString("appName", appName);
      add.setString("warName", EmapContext.WAR_NAME);
      add.setString("beanId", beanId);
      // Method and parameters go into one column; parseMethodName splits them back apart on the
      // receiving server.
      add.setString("optParam", mergeParams(methodName, params));
      add.setString("serverFlag", RUNTIME_NAME);
      add.setObject("lastModified", new Timestamp(System.currentTimeMillis()));
      Connection conn = daoService.getConnection(
          DaoService.getDefaultDataSourceId(), true);
      add.executeUpdate(conn);
    } catch (Exception ex) {
      String msg = "Error in add sync info. app [" + appName + "], bean [" + beanId
          + "], method [" + methodName + "], params " + Arrays.toString(params) + ".";
      LOG.error(msg, ex);
    }
  }

  /**
   * 合并操作的方法名和方法参数.
   *
   * @param methodName
   *          方法名
   * @param params
   *          方法参数
   */
  private static String mergeParams(String methodName, String[] params) {
    // Example: "reset" with params ["a", null] gives "reset" + SPLIT + "a" + SPLIT +
    // OPT_NULL_PARAM; with no params the result is just "reset". A parameter must not contain the
    // separator text, or it comes back split into extra arguments.
    StringAppender buf = StringTool.createStringAppender();
    buf.append(methodName);
    for (String param : params) {
      buf.append(OPT_PARAM_SPLIT).append(
          (param == null ? OPT_NULL_PARAM : param));
    }
    return buf.toString();
  }

  /**
   * 添加文件同步.
   *
   * @param path
   *          命名空间下的相对文件路径
   * @param fileType
   *          文件类型, 为<code>0</code>时数据应为已存在或将要创建的文件对象;
   *          为<code>1</code>时是部署结构文件;
   *          为<code>16</code>或<code>17</code>时数据应为PAK文件;
   * @param data
   *          文件数据
   */
  public void addDfileSync(String path, int fileType, Object data) {
    // checkDfileSyncInit loads or creates the store so that dfileDeployFlag is set before it is
    // written into the record.
    if (!needDfileSync() || !checkDfileSyncInit()) {
      return;
    }
    MemoryStream mStream = null;
    try {
      EternaFactory factory = EternaTool.getDefaultFactory();
      Connection conn = daoService.getConnection(
          DaoService.getDefaultDataSourceId(), true);
      // The named lock is taken before the old-id lookup, so the lookup and the following insert
      // or modify are not interleaved with another caller holding the same lock.
      daoService.lock("appSync_addDfile", DaoService.getDefaultDataSourceId());

      long dfileId = EternaTool.getNextSequence(
          appManager.getRootApp(false), DFILE_ID);

      // For anything but deploy-structure files, an existing record for the same path is modified
      // instead of adding a second row; deploy-structure records are never looked up and always
      // inserted.
      long oldId = readDfileSyncOldId(path, fileType, factory, conn);
      Update update = factory.createUpdate(
          oldId != 0 ? modifyDfileSyncId : addDfileSyncId);
      if (oldId != 0) {
        update.setObject("oldId", Long.valueOf(oldId));
      }
      update.setObject(DFILE_ID, Long.valueOf(dfileId));
      update.setString("deployFlag", dfileDeployFlag);
      update.setString("filePath", path);
      update.setObject("fileType", Integer.valueOf(fileType));
      // File contents are copied into a memory stream before the update; the finally block closes
      // that stream after the update has run.
      if (data instanceof File) {
        InputStream tmpStream = new FileInputStream((File) data);
        mStream = new MemoryStream();
        OutputStream tmpOut = mStream.getOutputStream();
        Utility.copyStream(tmpStream, tmpOut);
        tmpStream.close();
        tmpOut.close();
        update.setObject("fileData", mStream);
      } else {
        update.setObject("fileData", data);
      }
      update.setObject("lastModified", new Timestamp(System.currentTimeMillis()));
      update.executeUpdate(conn);
    } catch (Exception ex) {
      LOG.error("Error in add dfile sync [" + path + "].", ex);
    } finally {
      if (mStream != null) {
        try {
          mStream.close();
        } catch (IOException ex) {
        	LOG.debug("ignore", ex);
        }
      }
    }
  }

  /**
   * Returns the id of the first row found for the path, or 0 when there is none or the type is
   * DFILE_TYPE_DEPLOY; callers treat 0 as "no earlier record".
   */
  private long readDfileSyncOldId(String path, int fileType,
      EternaFactory factory, Connection conn) throws SQLException {
    long result = 0;
    if (fileType != DFILE_TYPE_DEPLOY) {
      Query query = factory.createQuery(getDfileSyncIdId);
      query.setString("filePath", path);
      query.setMaxCount(1);
      ResultIterator ritr = query.executeQuery(conn);
      if (ritr.hasNext()) {
        result = ritr.nextRow().getLong(1);
      }
    }
    return result;
  }


  /**
   * APP同步任务.
   */
  @TaskScheduled(cluster = false, cron = "0/6 * * * * ?")
  public void execAppSync() throws SQLException, IOException {
    // 先处理文件的新增
    execDfileSync();
    // 再处理动态操作
    if (this.maxSyncId == -1 || !EmapContext.isCluster()) {
      return;
    }
    // File sync above runs on every tick; operation replay below needs init to have set maxSyncId
    // and needs cluster mode.
    long beginTime = System.currentTimeMillis();
    // Marks this thread as replaying so the bean calls made below do not call addSyncInfo back
    // into the table; removed in finally even on error.
    syncFlag.set(Boolean.TRUE);
    try {
      // Batches of up to 128 rows are pulled until none remain or about 3 seconds have passed;
      // what is left waits for the next 6-second run.
      long endTime = beginTime + 3000;
      while (this.execAppSync0()) {
        if (endTime <= System.currentTimeMillis()) {
          break;
        }
      }
    } finally {
      syncFlag.remove();
    }
    // Cleanup is only considered for a run starting in seconds 0-2 of minute 7; on the 6-second
    // schedule that is normally the run at second 0, one chance per hour.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(beginTime);
    // 每小时第7分钟的前3秒
    if (cal.get(Calendar.SECOND) >= 3 || cal.get(Calendar.MINUTE) != 7) {
      return;
    }
    // 以小时和随机数的最后两位来确定是否要清除.
    int hFlag = cal.get(Calendar.HOUR_OF_DAY) & 3;
    int rFlag = (int) (System.nanoTime() & 3);
    if (hFlag != rFlag) {
      return;
    }
    this.clearOldSyncInfo(this.maxSyncId);
  }

  /**
   * Synchronized because it reads and advances maxSyncId, which init also sets under this lock.
   * Every row advances maxSyncId even when skipped or failing, so a row is never retried. Returns
   * whether more rows remain beyond this batch.
   */
  private synchronized boolean execAppSync0() throws SQLException {
    EternaFactory factory = EternaTool.getDefaultFactory();
    Query query = factory.createQuery(listSyncId);
    query.setMaxCount(128);
    query.setObject("beginId", Long.valueOf(maxSyncId));
    Connection conn = daoService.getConnection(
        DaoService.getDefaultDataSourceId());
    ResultIterator ritr = query.executeQuery(conn);
    int breakLevel = BREAK_LEVEL_NONE;
    // Per batch, maps an app name to Boolean.TRUE once it has been reloaded, or to a map of beanId
    // to the optParams already invoked, which drops duplicate operations within the batch.
    Map<String, Object> processed = new HashMap<String, Object>();
    while (ritr.hasNext()) {
      ResultRow row = ritr.nextRow();
      long syncId = row.getLong(1);
      if (syncId > maxSyncId) {
        maxSyncId = syncId;
      }
      String serverFlag = row.getString(2);
      String recordWarName = row.getString(3);
      // 如果是本服务器或其它war的记录就不同步了
      if (breakLevel == BREAK_LEVEL_ALL
          || RUNTIME_NAME.equals(serverFlag)
          || !EmapContext.WAR_NAME.equals(recordWarName)) {
        continue;
      }
      String appName = row.getString(4);
      String beanId = row.getString(5);
      String optParam = row.getString(6);
      // One failing row is logged and the loop goes on; its id is already consumed.
      try {
        if ("$BASE".equals(appName)) {
          appManageService.reloadEmapBase();
          breakLevel = BREAK_LEVEL_ALL;
        } else if (breakLevel == BREAK_LEVEL_NONE) {
          breakLevel = this.execOneSync(
              appName, beanId, optParam, processed);
        }
      } catch (Exception ex) {
        String msg = "Error in exec sync. app [" + appName + "], bean [" + beanId
            + "], param [" + optParam + "].";
        LOG.error(msg, ex);
      }
      // The transaction is ended after every row, whether its operation succeeded or not.
      daoService.endTrans(true);
    }
    return ritr.hasMoreRecord();
  }

  /**
   * 清除太过旧的同步信息.
   *
   * @param nowId  当前同步ID
   */
  private void clearOldSyncInfo(long nowId) {
    try {
      // 这里保留最近的5000个syncId
      EternaFactory factory = EternaTool.getDefaultFactory();
      // Worked example: with nowId 12000 the update gets syncId 7000 and a time 432,000,000 ms (5
      // days) before now; the product fits in an int.
      Update clear = factory.createUpdate("clearSyncInfo");
      clear.setObject(SYNC_ID, Long.valueOf(nowId - 5000));
      // 这里保留5天的数据
      long time = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 5;
      clear.setObject("lastModified", new Timestamp(time));
      Connection conn = daoService.getConnection(
          DaoService.getDefaultDataSourceId(), true);
      clear.executeUpdate(conn);
    } catch (Exception ex) {
      // 出错表示清除失败, 下次还会尝试清除的.
      LOG.error("Error in clear old sync info.", ex);
    }
  }

  /**
   * 执行一个同步结果.
   *
   * @param appName  应用名
   * @param beanId   操作的Bean的ID
   * @param optParam 操作参数, 第一个参数表示操作的方法, 其余参数表示方法的参数
   * @param processed 已经处理过的同步信息
   * @return  表示同步操作的状况等级. 0:所有同步都要, 1:除BASE外的同步都不要, 2:所有同步都不要
   */
  private int execOneSync(String appName, String beanId, String optParam,
      Map<String, Object> processed) throws NoSuchMethodException,
      IllegalAccessException, InvocationTargetException {
    // A ROOT row without a bean is a special record whose optParam holds "operation,appName".
    if ("ROOT".equals(appName) && beanId == null) {
      // 特殊的同步结果
      return this.execSpecialSync(optParam, processed);
    }
    // The entry is either Boolean.TRUE for an app already reloaded in this batch, or this app's
    // beanId-to-optParams map.
    Object flag = processed.get(appName);
    if (flag == Boolean.TRUE) {
      // 该应用已经reload过, 不需要再执行动态操作
      return BREAK_LEVEL_NONE;
    }
    if (beanId == null || optParam == null) {
      throw new NullPointerException("The param [beanId] or [optParam] is null.");
    }
    // 执行动态操作
    @SuppressWarnings("unchecked")
    Map<String, Set<String>> subMap = (Map<String, Set<String>>) flag;
    if (subMap == null) {
      subMap = new HashMap<String, Set<String>>();
      processed.put(appName, subMap);
    }
    // Deduplication happens in invokeSyncMethod through subMap.
    this.invokeSyncMethod(appName, beanId, optParam, subMap);
    return BREAK_LEVEL_NONE;
  }

  /**
   * 执行一个特殊的同步结果.
   *
   * @param optParam  参数, 逗号前为操作, 逗号后为应用名
   * @param processed 已经处理过的同步信息
   * @return  表示特殊同步后的状况等级. 0:所有同步都要, 1:除BASE外的同步都不要, 2:所有同步都不要
   */
  private int execSpecialSync(String optParam, Map<String, Object> processed) {
    if (optParam == null) {
      throw new NullPointerException("The param [optParam] is null.");
    }
    // Example: "reload,crm" gives opt "reload" and app "crm"; "reInit" has no comma, so appName is
    // null.
    int index = optParam.indexOf(',');
    String opt = (index == -1 ? optParam : optParam.substring(0, index));
    String appName = (index == -1 ? null : optParam.substring(index + 1));
    if ("reInit".equals(opt)) {
      // Reloading the app manager makes the rest of this batch's ordinary rows redundant, so only
      // $BASE rows still act afterwards.
      appManageService.reloadAppManager();
      return BREAK_LEVEL_NOBASE;
    }
    // Skipped when the app was already reloaded earlier in this batch.
    if (processed.get(appName) != Boolean.TRUE) {
      this.execOneAppSync(appName, opt, optParam, processed);
    }
    return BREAK_LEVEL_NONE;
  }

  /**
   * 执行一个具体的应用同步结果.
   *
   * @param appName  应用名
   * @param opt      操作
   * @param optParam 操作参数, 主要用于错误时显示
   * @param processed 已经处理过的同步信息
   */
  private void execOneAppSync(String appName, String opt, String optParam,
      Map<String, Object> processed) {
    IEmapApp app = appManager.getApp(appName);
    // A missing app is tolerated only for "check"; "reload" or an unknown operation on a missing
    // app throws, and execAppSync0 logs it.
    if (app == null) {
      if ("check".equals(opt)) {
        LOG.warn("Not found app [" + appName + "], can't do check.");
        return;
      } else {
        throw new EternaException("Not found app [" + appName + "].");
      }
    }
    if ("reload".equals(opt)) {
      app.reload();
      // Later rows for this app in the same batch are skipped by execOneSync and execSpecialSync.
      processed.put(appName, Boolean.TRUE);
    } else if ("check".equals(opt)) {
      // An invalid app cannot be checked; checkAndReload runs only for a valid one.
      if (!app.isValid()) {
        throw new EternaException(
            "The app [" + appName + "] is invalid(" + app.getStatus() + ").");
      }
      app.checkAndReload();
    } else {
      throw new EternaException("Error opt [" + optParam + "].");
    }
  }

  /**
   * 根据同步信息来执行Bean的某个方法.
   *
   * @param appName  应用名
   * @param beanId   操作的Bean的ID
   * @param optParam 操作参数, 第一个参数表示操作的方法, 其余参数表示方法的参数
   * @param subMap   参数的缓存
   */
  private void invokeSyncMethod(String appName, String beanId, String optParam,
      Map<String, Set<String>> subMap) throws NoSuchMethodException,
      IllegalAccessException, InvocationTargetException {
    IEmapApp app = appManager.getApp(appName);
    // The app must exist and be valid before its Spring context is used.
    if (app == null || !app.isValid()) {
      throw new EternaException("Not found app [" + appName + "]("
          + (app == null ? "null" : app.getStatus()) + ").");
    }
    Set<String> params = subMap.get(beanId);
    if (params == null) {
      params = new HashSet<String>();
      subMap.put(beanId, params);
    } else {
      // The same beanId and optParam pair runs at most once per batch for an app.
      if (params.contains(optParam)) {
        return;
      }
    }
    params.add(optParam);
    List<String> args = new ArrayList<String>();
    String methodName = parseMethodName(optParam, args);
    // Every argument is a String, so the target must be a public method with exactly that many
    // String parameters, since getMethod finds public methods only.
    Class<?>[] argTypes = new Class[args.size()];
    Arrays.fill(argTypes, String.class);
    Object bean = app.getSpring().getBean(beanId);
    Method method = bean.getClass().getMethod(methodName, argTypes);
    method.invoke(bean, args.toArray());
  }

  private static String parseMethodName(String optParam,
      List<String> params) {
    // Example: "m" + SPLIT + "x" + SPLIT + OPT_NULL_PARAM gives method "m" and args ["x", null];
    // "m" + SPLIT gives one empty-string argument; plain "m" gives none.
    int index = optParam.indexOf(OPT_PARAM_SPLIT);
    if (index == -1) {
      return optParam;
    }
    int size = OPT_PARAM_SPLIT.length();
    String methodName = optParam.substring(0, index);
    String tmp = optParam.substring(index + size);
    index = tmp.indexOf(OPT_PARAM_SPLIT);
    while (index != -1) {
      params.add(checkNull(tmp.substring(0, index)));
      tmp = tmp.substring(index + size);
      index = tmp.indexOf(OPT_PARAM_SPLIT);
    }
    params.add(checkNull(tmp));
    return methodName;
  }

  private static String checkNull(String param) {
    return OPT_NULL_PARAM.equals(param) ? null : param;
  }

  private void execDfileSync() throws IOException, SQLException {
    if (!needDfileSync() || !checkDfileSyncInit()) {
      return;
    }
    // Unlike operation replay, file batches have no time limit and continue until hasMoreRecord is
    // false.
    while (this.execDfileSync0()) {
      // do nothing
    }
  }

  private boolean execDfileSync0() throws SQLException, IOException {
    final EternaFactory factory = EternaTool.getDefaultFactory();
    final Query dataGetter = factory.createQuery(getDfileSyncDataId);
    Query query = factory.createQuery(listDfileSyncId);
    // Up to 32 rows per batch, read from the current maxDfileSyncId on.
    query.setMaxCount(32);
    query.setObject("beginId", Long.valueOf(maxDfileSyncId));
    final Connection conn = daoService.getConnection(
        DaoService.getDefaultDataSourceId());
    ResultIterator ritr = query.executeQuery(conn);
    // lastId ends as the id of the last row read, including rows skipped below.
    long lastId = maxDfileSyncId;
    while (ritr.hasNext()) {
      ResultRow row = ritr.nextRow();
      final long dfileId = row.getLong(1);
      lastId = dfileId;
      String deployFlag = row.getString(2);
      // Records stamped with this deployment's own flag were written here or by a process sharing
      // this store, so they are not applied again.
      if (dfileDeployFlag.equals(deployFlag)) {
        continue;
      }
      String filePath = row.getString(3);
      final int fileType = row.getInt(4);
      if (!StringTool.isEmpty(filePath) && File.separatorChar != '/') {
        filePath = filePath.replace('/', File.separatorChar);
      }
      // An empty path gives a null file; the deploy-structure branch of execOneDfileSync does not
      // use the file.
      final File file = StringTool.isEmpty(filePath) ? null :
          new File(AppManager.getAppRootDir(), filePath);
      // Applied under the store lock only if the store still holds the id read before this call;
      // if another process sharing the store has moved it, the callback is skipped and the record
      // is not applied a second time.
      maintainDeployInfo(maxDfileSyncId, new Runnable() {
        @Override
        public void run() {
          try {
            execOneDfileSync(file, fileType, dfileId, conn, dataGetter);
          } catch (Exception ex) {
            String msg = "Error in sync dfile ["
                + file + ", " + dfileId + ", " + fileType + "].";
            LOG.error(msg, ex);
          }
        }
      });
    }
    daoService.endTrans(true);
    // Stores lastId so that skipped rows at the end of the batch are passed over too, again only
    // if the store was not advanced meanwhile.
    if (lastId != maxDfileSyncId) {
      final long newId = lastId;
      maintainDeployInfo(maxDfileSyncId, new Runnable() {
        @Override
        public void run() {
          maxDfileSyncId = newId;
        }
      });
    }
    return ritr.hasMoreRecord();
  }

  private static void execOneDfileSync(File file, int fileType, long id,
      Connection conn, Query getter) throws SQLException, IOException {
    // Null means the record row no longer exists; the id is then not recorded here.
    InputStream stream = getDfileData(id, conn, getter);
    if (stream == null) {
      return;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Sync dfile [" + file + ", " + fileType + "].");
    }
    // For PAK types the file is the target directory; the CLEAR type deletes it first, so empty
    // data just removes the directory.
    if (fileType == DFILE_TYPE_PAK || fileType == DFILE_TYPE_PAK_CLEAR) {
      if (fileType == DFILE_TYPE_PAK_CLEAR) {
        FileTool.deleteDir(file);
      }
      if (stream == EMPTY_STREAM) {
        return;
      }
      // Entries whose canonical path does not start with the target directory plus a separator,
      // such as "../x", are skipped.
      String basePath = file.getCanonicalPath() + File.separator;
      ZipInputStream zipStream = new ZipInputStream(stream);
      ZipEntry entry = zipStream.getNextEntry();
      while (entry != null) {
        String name = entry.getName();
        if (File.separatorChar != '/') {
          name = name.replace('/', File.separatorChar);
        }
        File sub = new File(file, name);
        if (!sub.getCanonicalPath().startsWith(basePath)) {
          // 跳过会解压到目标目录之外的条目
          LOG.warn("Skip zip entry outside target dir [" + entry.getName() + "].");
        } else if (entry.isDirectory()) {
          sub.mkdirs();
        } else {
          File pDir = sub.getParentFile();
          if (!pDir.isDirectory()) {
            pDir.mkdirs();
          }
          OutputStream out = new FileOutputStream(sub);
          Utility.copyStream(zipStream, out);
          out.close();
        }
        zipStream.closeEntry();
        entry = zipStream.getNextEntry();
      }
      zipStream.close();
    } else if (fileType == DFILE_TYPE_FILE) {
      if (stream != EMPTY_STREAM) {
        OutputStream out = new FileOutputStream(file);
        Utility.copyStream(stream, out);
        stream.close();
        out.close();
      } else if (file.isFile()) {
        file.delete();
      }
    } else {
      // Every other type, including DFILE_TYPE_DEPLOY, is handed to PackHandler.
      if (stream != EMPTY_STREAM) {
        PackHandler handler = new PackHandler(stream);
        handler.execute();
      }
    }
    // maintainDeployInfo sees that the id changed and writes it to the store.
    maxDfileSyncId = id;
  }

  private static InputStream getDfileData(long id, Connection conn,
      Query getter) throws SQLException {
    getter.setObject(DFILE_ID, Long.valueOf(id));
    ResultIterator ritr = getter.executeQuery(conn);
    if (!ritr.hasNext()) {
      return null;
    }
    InputStream stream = ritr.nextRow().getBinaryStream(1);
    // A null data column becomes EMPTY_STREAM, which callers read as "no content" as opposed to
    // "no record".
    return stream == null ? EMPTY_STREAM : stream;
  }

  @Override
  public void init() {
    synchronized (AppSyncTask.class) {
      if (instance == null) {
        // The first component initialised becomes the shared instance.
        instance = this;
      }
    }
    if (EmapEngine.isTestMode()) {
      return;
    }
    // Cluster sync cannot work without the default data source, so cluster mode fails here while a
    // single server just skips setup.
    if (!InitialDataSource.hasDefaultDataSource()) {
      if (EmapContext.isCluster()) {
        throw new IllegalStateException("#E2140200061 Cluster synchronize need default data source.");
      }
      return;
    }
    try {
      EternaFactory factory = EternaTool.getDefaultFactory();
      addSyncId = factory.findObjectId("addSyncInfo");
      listSyncId = factory.findObjectId("listSyncInfo");
      addDfileSyncId = factory.findObjectId("addDfileInfo");
      modifyDfileSyncId = factory.findObjectId("modifyDfileInfo");
      listDfileSyncId = factory.findObjectId("listDfileInfo");
      getDfileSyncIdId = factory.findObjectId("getDfileId");
      getDfileSyncDataId = factory.findObjectId("getDfileData");
      // File records are applied before startup goes on.
      execDfileSync();
      Query query = factory.createQuery("getMaxSyncId");
      Connection conn = daoService.getConnection(
          DaoService.getDefaultDataSourceId());
      ResultIterator ritr = query.executeQuery(conn);
      synchronized (this) {
        if (ritr.hasNext()) {
          // Starting from the current maximum means operations recorded before this server started
          // are not replayed; an empty result starts from 0.
          this.maxSyncId = ritr.nextRow().getLong(SYNC_ID);
        } else {
          this.maxSyncId = 0;
        }
      }
    } catch (Exception ex) {
      // After a failure maxSyncId may still be -1, which keeps operation replay off.
      LOG.error("Error in dfile sync or get max sync id.", ex);
    }
  }

  private static boolean checkDfileSyncInit() {
    // The first call loads or creates the deploy flag; any failure is logged and reported as
    // false, which stops file sync for that call.
    boolean result = false;
    try {
      if (dfileDeployFlag == null) {
        result = maintainDeployInfo(0, null);
      } else {
        result = true;
      }
    } catch (Exception ex) {
      LOG.error("Read emap deploy info fail.", ex);
    }
    return result;
  }

  private static boolean maintainDeployInfo(long oldSyncId, Runnable callback)
      throws IOException {
    if (!needDfileSync()) {
      return false;
    }
    String fileName = getDeployInfoFile();
    if (StringTool.isEmpty(fileName)) {
      throw new IOException("Can't create emap deploy info.");
    }
    boolean result = false;
    // The store holds an 8-byte long (the last applied id) followed by the flag in ISO-8859-1. The
    // interned path is the in-JVM monitor and the FileLock covers other processes.
    synchronized (fileName) {
      File infoFile = new File(fileName);
      RandomAccessFile raf = new RandomAccessFile(infoFile, "rw");
      FileLock lock = raf.getChannel().lock();
      try {
        boolean noneData = true;
        if (raf.length() > 0) {
          maxDfileSyncId = raf.readLong();
          if (dfileDeployFlag == null) {
            dfileDeployFlag = StringTool.toString(
                new RandomAccessFileInputStream(raf), DFILE_CHARSET);
          }
          noneData = false;
        } else {
          maxDfileSyncId = 0;
          dfileDeployFlag = GuidUtil.getRandomGuid();
        }
        // The callback runs only when no expected id is given (0 or less) or the stored id still
        // matches it; the method returns true in exactly that case.
        if (oldSyncId <= 0 || oldSyncId == maxDfileSyncId) {
          long tmpId = maxDfileSyncId;
          if (callback != null) {
            callback.run();
          }
          // Written back only when the callback moved the id; flag bytes are added only for a
          // store that was empty. Example: empty store, callback sets id 57, which writes 57 and
          // then the new GUID.
          if (tmpId != maxDfileSyncId) {
            raf.seek(0);
            raf.writeLong(maxDfileSyncId);
            if (noneData) {
              raf.write(dfileDeployFlag.getBytes(DFILE_CHARSET));
            }
          }
          result = true;
        }
      } finally {
        lock.release();
        raf.close();
      }
    }
    return result;
  }

  /**
   * Resolves ROOT/emapDeployInfo.store under the app root, creating it if needed; interning makes
   * every caller synchronize on the same string object for the path.
   */
  private static String getDeployInfoFile() throws IOException {
    String tmp = deployInfoFile;
    if (tmp == null) {
      tmp = "";
      File appRoot = AppManager.getAppRootDir();
      if (appRoot != null) {
        File root = new File(appRoot, "ROOT");
        File infoFile = new File(root, "emapDeployInfo.store");
        if (infoFile.isFile()) {
          tmp = infoFile.getCanonicalPath().intern();
        } else {
          if (!root.isDirectory()) {
            root.mkdirs();
          }
          if (infoFile.createNewFile()) {
            tmp = infoFile.getCanonicalPath().intern();
          }
        }
      }
      deployInfoFile = tmp;
    }
    return tmp;
  }

  /**
   * File sync applies only to a cluster that does not share its app base and is not in test mode.
   */
  public static boolean needDfileSync() {
    return !EmapContext.isShareAppBase()
        && EmapContext.isCluster()
        && !EmapEngine.isTestMode();
  }

  @Override
  public void destroy() {
    // do nothing
  }

}
