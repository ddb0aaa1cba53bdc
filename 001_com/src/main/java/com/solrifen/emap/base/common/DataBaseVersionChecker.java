/*
 * Runs database version upgrades for SQL unit folders, either the common ones on the class path or
 * those inside one app, using VersionManager on each folder. Folders fall into three groups. Those
 * with a dependent.txt wait until the units or apps they list are done. Those with a delay.txt run
 * after all plain folders, in ascending delay order. The rest run at once, in listing order. Each
 * result is recorded by unit name, and pending dependents are retried pass by pass until none
 * remain or a pass makes no progress. Any failed unit makes an app check throw unless the app sets
 * ds.init.ignoreError.
 */
package com.solrifen.emap.base.common;

import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.dao.ds.InitialDataSource;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.impl.EmapAppContextImpl;
import com.solrifen.emap.pedestal.core.AppContainer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;

import self.micromagic.dbvm.VersionManager;
import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;
import self.micromagic.util.converter.BooleanConverter;
import self.micromagic.util.ref.ObjectRef;

/**
 * 用于检查database的版本信息.
 */
public class DataBaseVersionChecker implements ISysConst {

	private static final Log LOG = EmapTool.createCommonsLog();
	static {
		// Set once when the class loads, so VersionManager logs through the same log as this
		// class.
		VersionManager.setLog(LOG);
	}
    /**
     * 表示延迟顺序的文件名.
     */
    public static final String DELAY_FILE = "delay.txt";
    /**
     * 表示依赖关系的文件名.
     */
    public static final String DEPENDENT_FILE = "dependent.txt";
    /**
     * 在appProperty中, 控制sql版本号是否有前缀.
     */
    public static final String NONE_VERSION_PREFIX = "db.noneVersionPrefix";

    /**
     * 在数据库版本中存在错误时的异常前缀.
     */
    private static final String EC_DBVM_ERROR = "#E2140200012";
    /**
     * This app property is read only from AppContainer apps; a true value turns a failed app check
     * into log entries only.
     */
    private static final String IGNORE_ERROR_FLAG = "ds.init.ignoreError";
    /**
     * 依赖关系中, 依赖app的前缀.
     */
    private static final String APP_PREFIX = "app:";
    /**
     * 依赖关系中, 依赖sql单元的前缀.
     */
    private static final String UNIT_PREFIX = "unit:";

    private DataBaseVersionChecker() {
    }

    /**
     * 检查所有的数据库单元.
     */
    public static void doCheck() {
    	// 测试模式下不进行检查
    	if (EmapEngine.isTestMode()) {
    		return;
    	}
        ClassLoader cl = DataBaseVersionChecker.class.getClassLoader();
        // Common units live under this path and are loaded with this class's own class loader.
        ConfigResource res = ContainerManager.createClassPathResource(
                "cp:/com/solrifen/emap/db/", cl);
        ConfigResource[] resArr = res.listResources(false);
        // There is nothing to check when the folder is missing or empty.
        if (resArr == null || resArr.length == 0) {
            return;
        }
        // Without a default data source the common check is skipped silently, since common units
        // connect through the default data source id.
        if (InitialDataSource.hasDefaultDataSource()) {
            LOG.info("------------------------- Emap database check begin!");
            doCheck0(resArr, cl, null);
            LOG.info("------------------------- Emap database check end!");
        }
    }

    /**
     * 检查指定App的数据库版本.
     *
     * @param app  要检查的App
     * @throws RuntimeException 检查过程出现错误时抛出
     */
    public static void checkApp(IEmapApp app) {
    	// 测试模式下不进行检查
    	if (app == null || EmapEngine.isTestMode()) {
    		return;
    	}
        ClassLoader cl = app.getClassLoader();
        // App units come from the app's own db folder and class loader, and they connect through
        // the app's data source.
        ConfigResource res = app.getResource("cp:/db/");
        ConfigResource[] resArr = res.listResources(false);
        if (resArr == null || resArr.length == 0) {
            return;
        }
        LOG.info("------------------------- App ["  + app.getName() + "] database check begin!");
        doCheck0(resArr, cl, app);
        LOG.info("------------------------- App [" + app.getName() + "] database check end!");
    }

    /**
     * 检查所有的数据库单元.
     * 此处会按照依赖关系来检查各版本.
     *
     * @param resArr 各数据库单元的资源对象
     * @param cl     class加载器
     * @param app    此参数不为null, 则表示检查此App的数据库单元
     */
    private static void doCheck0(ConfigResource[] resArr, ClassLoader cl, IEmapApp app) {
        // Maps a unit name to TRUE or FALSE. A missing name means the unit has not run yet, which
        // checkDepedents treats as still waiting.
        Map<String, Boolean> initedUnit = new HashMap<String, Boolean>();
        // Maps a unit name to an array whose first element is the unit's resource and whose other
        // elements are its dependency names. A name is removed once the unit succeeds or fails.
        Map<String, Object[]> dependentMap = new HashMap<String, Object[]>();
        Map<Integer, ConfigResource> delayMap = new TreeMap<Integer, ConfigResource>(new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                // 相同的延迟顺序按添加的先后排列, 都需要保留
                int r = a.compareTo(b);
                // Never returning 0 keeps every entry even when delays repeat. A new key equal to
                // an existing one sorts after it, so delays 5, 0, 5 run as 0, then the first 5,
                // then the second 5. Lookup by key cannot find entries, which is why only values()
                // is used.
                return r != 0 ? r : 1;
            }
        });

        // 解析文件夹下的各项
        checkResArray(resArr, cl, app, initedUnit, dependentMap, delayMap);

        // 按优先级依次处理延迟配置的项
        for (ConfigResource one : delayMap.values()) {
            // These run only after checkResArray has finished, so they come after every plain
            // unit.
            initedUnit.put(one.getName(), checkVersion(one, cl, app) ? Boolean.TRUE : Boolean.FALSE);
        }

        // 循环检查依赖声明的项
        boolean hasError = false;
        while (!dependentMap.isEmpty()) {
            // The names are copied into an array because checkDepedents removes entries from the
            // map during the pass.
            String[] names = dependentMap.keySet().toArray(
                    new String[dependentMap.size()]);
            for (String name : names) {
                checkDepedents(name, cl, app, dependentMap, initedUnit);
            }
            // A pass that removed nothing means every pending unit is still waiting. Besides a
            // true cycle, this also covers a dependency naming a unit that never runs, since that
            // name stays absent from initedUnit.
            if (names.length == dependentMap.size()) {
                // 如果前后的长度都没有变化, 则表示有循环依赖
                hasError = true;
                LOG.error(EC_DBVM_ERROR + " There are loop dependents in the units " + dependentMap.keySet() + ".");
                break;
            }
        }

        // 检查所有的版本是否成功
        if (!hasError) {
            for (Boolean b : initedUnit.values()) {
                // Only Boolean.TRUE and Boolean.FALSE are ever stored, so the identity test is
                // enough.
                if (b != Boolean.TRUE) {
                    hasError = true;
                    break;
                }
            }
        }

        // For the common check (app null), failures are only logged.
        if (hasError && app != null) {
        	// Only an AppContainer can supply the flag, so any other app always throws on error.
        	Object ignoreErr = app instanceof AppContainer ? ((AppContainer) app).getAppProperty(IGNORE_ERROR_FLAG) : null;
        	if (ignoreErr == null || !BooleanConverter.toBoolean(ignoreErr)) {
        		throw new EternaException(EC_DBVM_ERROR + " The app [" + app.getName() + "]'s database initialize error!");
        	}
        }
    }

    /**
     * 检查指定的版本文件夹的版本.
     *
     * @param path 版本文件夹的资源对象
     * @param cl   class加载器
     * @param app  此参数为null, 则表示是检查common的数据库单元
     * @return 版本是否成功
     */
    private static boolean checkVersion(ConfigResource path, ClassLoader cl, IEmapApp app) {
        // Stays false when an exception is thrown, so any failure is logged and reported as false
        // rather than thrown.
        boolean success = false;
        Connection checkConn = null;

        try {
        	ObjectRef checkRef = new ObjectRef();
            // Opens the working connection and also hands back a second connection through
            // checkRef. The second one is passed to setLockTimeFlushConnection and is closed in
            // the finally block.
            Connection conn = getConnection(path, app, checkRef);

            checkConn = (Connection) checkRef.getObject();

            VersionManager vm = new VersionManager();
            vm.setLockTimeFlushConnection(checkConn);
            // When the prefix is on, version names get the app name plus a slash (for an app named
            // demo, "demo/"), and the app's share container is set.
            if (app != null && needVersionPrefix(app)) {
                vm.setShareContainer(EmapAppContextImpl.makeAppShareContainer(app, true));
                vm.setVersionNamePrefix(app.getName() + "/");
            }

            // Checks the folder's config against the database on conn; a false result is logged as
            // an upgrade error.
            success = vm.doCheck(conn, path.getConfig(), cl);
            if (!success) {
                LOG.error(EC_DBVM_ERROR + " Error in upper version [" + path.getConfig() + "].");
            }
        }
        catch (Exception ex) {
            LOG.error(EC_DBVM_ERROR + " Error in check version [" + path.getConfig() + "].", ex);
        }
        finally {
            if (checkConn != null) {
                try {
                    checkConn.close();
                }
                catch (SQLException ex) {
                    LOG.debug("ignore", ex);
                }
            }
        }
        return success;
    }

    /**
     * 会检查配置的每个版本文件夹, 并添加有延迟配置及依赖声明的项到相关容器.
     *
     * @param resArr        各数据库单元的资源对象
     * @param cl            class加载器
     * @param app           此参数不为null, 则表示检查此App的数据库单元
     * @param initedUnit    用于保存各单元的初始化结果
     * @param dependentMap  用于保存依赖声明的项
     * @param delayMap      用于保存延迟配置的项
     */
    private static void checkResArray(ConfigResource[] resArr, ClassLoader cl, IEmapApp app,
                                      Map<String, Boolean> initedUnit, Map<String, Object[]> dependentMap,
                                      Map<Integer, ConfigResource> delayMap) {
        for (ConfigResource one : resArr) {
            // 只处理文件夹类型的资源
            if (one.getType() != 2) {
                continue;
            }
            // 检查是否有依赖
            Object[] dependents = getDependents(one);
            // A unit with a dependent.txt is registered and tried at once. If its dependencies are
            // already recorded it runs now; otherwise it waits for the loop in doCheck0.
            // dependent.txt takes precedence, so a delay.txt in the same folder is not read.
            if (dependents != null) {
                String name = one.getName();
                dependentMap.put(name, dependents);
                checkDepedents(name, cl, app, dependentMap, initedUnit);
                continue;
            }
            // 检查是否有延迟标志
            Integer delay = getDelay(one);
            if (delay == null) {
                // Plain units run immediately, in the order listResources returned them.
                initedUnit.put(one.getName(), checkVersion(one, cl, app) ? Boolean.TRUE : Boolean.FALSE);
            }
            else {
                // Deferred: doCheck0 runs these after this loop ends.
                delayMap.put(delay, one);
            }
        }
    }

    /**
     * 判断app是否需要添加版本号前缀.
     */
    private static boolean needVersionPrefix(IEmapApp app) {
        if (app instanceof AppContainer) {
            // Any value of db.noneVersionPrefix, even false, turns the prefix off; only a missing
            // property keeps it.
            return ((AppContainer) app).getAppProperty(NONE_VERSION_PREFIX) == null;
        }
        return true;
    }

    /**
     * 检查依赖的版本是否创建成功. 如依赖已全部成功, 则对自身版本进行处理.
     *
     * @param name          检查自身的名字
     * @param cl            class加载器
     * @param app           此参数不为null, 则表示检查此App的数据库单元
     * @param dependentMap  依赖声明的项
     * @param initedUnit    各单元的初始化结果
     * @return 是否处理成功
     */
    private static boolean checkDepedents(String name, ClassLoader cl, IEmapApp app,
                                          Map<String, Object[]> dependentMap, Map<String, Boolean> initedUnit) {
        Object[] dependents = dependentMap.get(name);
        // Element 0 is the resource stored by getDependents; the other elements are dependency
        // names.
        ConfigResource path = (ConfigResource) dependents[0];
        for (int i = 1; i < dependents.length; i++) {
            String dependent = (String) dependents[i];
            // 检查是否依赖了其它App
            if (dependent.startsWith(APP_PREFIX)) {
                // For example, app:base names the app base. An app dependency only requires that
                // app to exist and be valid, not that its units have run.
                String appName = dependent.substring(APP_PREFIX.length()).trim();
                IEmapApp dependentApp = app.getManager().getApp(appName);
                if (dependentApp == null || !dependentApp.isValid()) {
                    String appStatus = dependentApp == null ? " not found." :
                            " is invalid(" + dependentApp.getStatus() + ").";
                    LOG.error(EC_DBVM_ERROR + " Error in upper version [" + path.getConfig() +
                            "], because of the dependent app [" + appName + "] " + appStatus);
                    // 依赖的app有问题时, 当前单元也做为错误.
                    initedUnit.put(name, Boolean.FALSE);
                    dependentMap.remove(name);
                    // Returns true because the unit is now resolved, as failed, and has left the
                    // pending map.
                    return true;
                }
                // 依赖的app检查成功的情况
                continue;
            }

            String unitName = dependent;
            // 检查是否有依赖的前缀
            if (dependent.startsWith(UNIT_PREFIX)) {
                // Both unit:a and a name the unit a.
                unitName = dependent.substring(UNIT_PREFIX.length()).trim();
            }
            Boolean success = initedUnit.get(unitName);
            // No result yet, so the unit stays pending and a later pass retries it.
            if (success == null) {
                // 依赖还未初始化完成
                return false;
            }
            if (success == Boolean.FALSE) {
                // 依赖的版本有问题时, 自身也失败
                LOG.error(EC_DBVM_ERROR + " Error in upper version [" + path.getConfig() +
                        "], because of the dependent unit [" + unitName + "] is fail.");
                // A failed dependency fails this unit without running its own version check.
                initedUnit.put(name, Boolean.FALSE);
                dependentMap.remove(name);
                return true;
            }
        }
        // This is reached only when every dependency succeeded.
        initedUnit.put(name, checkVersion(path, cl, app) ? Boolean.TRUE : Boolean.FALSE);
        dependentMap.remove(name);
        return true;
    }

    /**
     * 检查指定的数据库单元是否有依赖的数据库单元.
     *
     * @param path 要检查的数据库单元
     * @return 依赖的数据库单元名列表, 如无则返回null
     */
    private static Object[] getDependents(ConfigResource path) {
        try {
            // dependent.txt is read as UTF-8 and split on commas, so unit:a,app:b gives [path,
            // unit:a, app:b]. A missing, empty or unreadable file gives null, and the folder is
            // not treated as dependent.
            ConfigResource res = path.getResource(DEPENDENT_FILE);
            InputStream in = res.getAsStream();
            if (in == null) {
                return null;
            }
            String tmp = StringTool.toString(in, "UTF-8").trim();
            in.close();
            if (StringTool.isEmpty(tmp)) {
                return null;
            }
            String[] arr = StringTool.separateString(tmp, ',', true, true);
            Object[] result = new Object[arr.length + 1];
            System.arraycopy(arr, 0, result, 1, arr.length);
            result[0] = path;
            return result;
        }
        catch (Exception ex) {
            LOG.debug("ignore", ex);
        }
        return null;
    }

    /**
     * 检查指定的数据库单元是否有延迟初始化的配置.
     *
     * @param path 要检查的数据库单元
     * @return 延迟顺序, 如果为null表示不进行延迟
     */
    private static Integer getDelay(ConfigResource path) {
        try {
            // A missing file gives null (no delay) and an empty file gives 0. A number gives its
            // value, so 3 gives 3. Text that is not a number gives Integer.MAX_VALUE, so that unit
            // runs last. Other read errors give null.
            ConfigResource res = path.getResource(DELAY_FILE);
            InputStream in = res.getAsStream();
            if (in == null) {
                return null;
            }
            String tmp = StringTool.toString(in, "UTF-8").trim();
            in.close();
            if (!StringTool.isEmpty(tmp)) {
                return Integer.parseInt(tmp);
            }
            return Utility.INTEGER_0;
        }
        catch (NumberFormatException ex) {
            LOG.debug("ignore", ex);
            return new Integer(Integer.MAX_VALUE);
        }
        catch (Exception ex) {
            LOG.debug("ignore", ex);
        }
        return null;
    }

    private static Connection getConnection(ConfigResource path, IEmapApp app,
    		ObjectRef secondConn) throws IOException, SQLException {
        String dsId;
        // App units use the app's data source, and common units use the default one.
        if (app != null) {
            dsId = app.getDataSourceId();
        }
        else {
            dsId = DaoService.getDefaultDataSourceId();
        }

        Connection conn = null;
        boolean success = false;
        try {
            DataSource ds = DaoService.getDataSource(dsId);
            conn = ds.getConnection();
            // Both connections are opened with auto-commit off and set writable.
            conn.setAutoCommit(false);
            conn.setReadOnly(false);
            if (secondConn != null) {
            	Connection second = ds.getConnection();
            	second.setAutoCommit(false);
            	second.setReadOnly(false);
            	secondConn.setObject(second);
            }
            success = true;
            return conn;
        }
        finally {
            // If anything fails after the first connection is opened, that connection is closed
            // before the exception propagates; on success the caller owns both connections.
            if (conn != null && !success) {
                conn.close();
            }
        }
    }

}
