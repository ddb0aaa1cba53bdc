/*
 * Runs eterna queries and updates on connections taken from the TransactionContainer bound to the
 * current AppData, and binds Dao parameters from a name-value map. The data source id comes from
 * the DaoParam held in appData.caches[4] when that param names one, otherwise from the factory
 * attribute _ds; the lock, time and transaction helpers fall back to the configured default id or
 * the current app's id. A permission refusal signalled by the shared DaoTool.NO_PERMISSION
 * instance is logged and turned into an empty result or a zero count instead of being thrown. For
 * each unset parameter, binding tries an explicit value, then a wrapper default, then marks
 * dynamic parameters ignored or fails.
 */
package com.solrifen.emap.dao;

import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.biz.logger.Monitor;
import com.solrifen.emap.dao.ds.InitialDataSource;
import com.solrifen.emap.dao.ds.TransactionContainer;
import com.solrifen.emap.pedestal.core.AppManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

import self.micromagic.dbvm.DataBaseLocker;
import self.micromagic.eterna.dao.CustomResultIterator;
import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.Parameter;
import self.micromagic.eterna.dao.Query;
import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.Update;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.annotation.Config;
import self.micromagic.util.ref.BooleanRef;

/**
 * 使用EternaFactory进行数据库操作的类.
 *
 */
@Service
public class DaoService {
    private static final Logger LOG = EmapTool.createSlf4jLogger();
    public static final String EC_NONE_DB = "#E2140200061";
    public static final String EC_DB_OTHER = "#E2140200091";
    private static final String EC_NO_PERMISSION = "#E2140400031";

    public static final String ATTR_DS_NAME = "_ds";
    /**
     * Filled by EmapTool.bindConfig in the static block below; a null dsId passed to lock,
     * lockAndInvoke, getDataBaseTime or newTransInvoke resolves to this value.
     */
    @Config(name = "context.dataSourceId", description = "访问数据库的默认数据源编号", defaultValue = "DB_EMAP_BIZ_BASE")
    private static String defaultDataSourceId;

    static {
        EmapTool.bindConfig();
    }

    /**
     * 使用指定的数据源进行锁定操作.
     *
     * @param name   要锁定的名称
     * @param dsId 指定的数据源Id
     */
    public void lock(String name, String dsId) {
        // The lock is taken on the transactional connection of the current AppData, so it shares
        // that transaction, and it is tagged with the current user id.
        String tmpId = (dsId == null ? defaultDataSourceId : dsId);
        try {
            Connection conn = getConnection(tmpId, true);
            DataBaseLocker.lock(conn, name, AuthTool.currentUserId());
        } catch (SQLException ex) {
            throw new ExceptionWrapper(ex);
        }
    }

    /**
     * 使用当前应用的数据源进行锁定操作.
     * @param name 要锁定的名称
     */
    public void lock(String name) {
        lock(name, AppManager.currentApp().getDataSourceId());
    }

    /**
     * 锁定指定的名称，并执行指定的操作.
     *
     * @param name     要锁定的名称
     * @param dsId   指定的数据源Id
     * @param callback 要执行的回调方法
     * @return 返回回调方法的执行结果
     */
    public <T> T lockAndInvoke(String name, String dsId, Callable<T> callback) {
        // Unlike lock, this takes a fresh connection directly from the DataSource, outside the
        // TransactionContainer, so the lock and its commit stay apart from the caller's current
        // transaction.
        DataSource ds = getDataSource((dsId == null ? defaultDataSourceId : dsId));
        Connection conn = null;
        try {
            conn = ds.getConnection();
            // Auto-commit is turned off so the lock and the callback run in one transaction until
            // the commit in finally.
            conn.setAutoCommit(false);
            conn.setReadOnly(false);
            DataBaseLocker.lock(conn, name, "emap_temp_lock");
            return (T) callback.call();
        } catch (Exception ex) {
            throw ExceptionWrapper.wrapException(ex);
        } finally {
            // Commits and closes whether the callback returned or threw; a SQLException raised
            // here is wrapped and thrown.
            try {
                if (conn != null) {
                    conn.commit();
                    conn.close();
                }
            } catch (SQLException ex) {
                throw new ExceptionWrapper(ex);
            }
        }
    }

    /**
     * 使用指定的数据源Id获取数据库服务器的当前系统时间.
     *
     * @param dsId 指定的数据源Id
     * @return 返回数据库服务器的当前系统时间
     */
    public long getDataBaseTime(String dsId) {
        String tmpId = (dsId == null ? defaultDataSourceId : dsId);
        try {
            // Uses a non-transactional connection from the current container.
            Connection conn = getConnection(tmpId);
            return DataBaseLocker.getDataBaseTime(conn).getTime();
        } catch (SQLException ex) {
            throw new ExceptionWrapper(ex);
        }
    }

    /**
     * 使用默认数据源Id获取数据库服务器的当前系统时间.
     *
     * @return 返回数据库服务器的当前系统时间
     */
    public long getDataBaseTime() {
        return getDataBaseTime(AppManager.currentApp().getDataSourceId());
    }

    /**
     * 运行查询操作.
     *
     * @param query   要运行的查询
     * @param appData 当前的AppData
     * @return 查询结果
     */
    public ResultIterator doQuery(Query query, AppData appData) {
        Object o;
        try {
            // Slot 4 of the AppData caches holds this call's DaoParam; it may be null, which
            // getDataSourceId accepts.
            DaoParam param = (DaoParam) appData.caches[4];
            String dsId = getDataSourceId(query, param);
            // EmapQuery.checkAllRow supplies the transaction flag, so the test that selects the
            // all-row handling in doQueryWithEnv also decides whether the connection joins a
            // transaction.
            boolean needTrans = EmapQuery.checkAllRow(param);
            Connection conn = getConnection0(dsId, appData, needTrans, null);
            if (query instanceof EmapQuery) {
                o = ((EmapQuery) query).executeQuery(conn, appData);
            } else {
                o = query.executeQuery(conn);
            }
        } catch (EternaException ex) {
            // Compared by identity, so only the shared NO_PERMISSION instance is absorbed; every
            // other EternaException propagates.
            if (ex != DaoTool.NO_PERMISSION) {
                throw ex;
            }
            LOG.warn(EC_NO_PERMISSION + " No permission for query [" + query.getName() + "] in container [" + query.getFactory().getFactoryContainer().getId() + "].");
            if (query instanceof EmapQuery) {
                o = ((EmapQuery) query).getEmptyResult();
            } else {
                // A plain Query has no empty-result helper, so an iterator with no rows is built
                // from its reader manager and finished with finishCreateRow.
                CustomResultIterator tmp = new CustomResultIterator(query.getReaderManager(), null);
                tmp.finishCreateRow();
                o = tmp;
            }
        } catch (SQLException ex) {
            throw new ExceptionWrapper(ex);
        }

        return (ResultIterator) o;
    }

    /**
     * 运行更新操作.
     *
     * @param update  要运行的更新操作
     * @param appData 当前的AppData
     * @return 更新的记录数
     */
    public int doUpdate(Update update, AppData appData) {
        int result = 0;
        try {
            DaoParam param = (DaoParam) appData.caches[4];
            String dsId = getDataSourceId(update, param);
            // Updates always ask for a transactional connection, and ending the transaction is
            // left to the container, for example through endTrans.
            Connection conn = getConnection0(dsId, appData, true, null);
            if (update instanceof EmapUpdate) {
                result = ((EmapUpdate) update).executeUpdate(conn, appData);
            } else {
                result = update.executeUpdate(conn);
            }
        } catch (EternaException ex) {
            if (ex != DaoTool.NO_PERMISSION) {
                throw ex;
            }
            // result stays 0, so callers see a refused update as one that changed no rows.
            LOG.warn(EC_NO_PERMISSION + " No permission for update [" + update.getName() + "] in container [" + update.getFactory().getFactoryContainer().getId() + "].");
        } catch (SQLException ex) {
            throw new ExceptionWrapper(ex);
        }
        return result;
    }

    /**
     * 新建一个独立的事务(和当前的事务无关), 并执行相应的操作.
     *
     * @param <T>      返回结果类型
     * @param callback 要执行的操作
     * @return 返回callback的执行结果
     */
    public static <T> T newTransInvoke(Callable<T> callback) {
        return newTransInvoke(AppManager.currentApp().getDataSourceId(), callback);
    }

    /**
     * 新建一个独立的事务(和当前的事务无关), 并执行相应的操作.
     *
     * @param <T>      返回结果类型
     * @param dsId   要处理的数据源
     * @param callback 要执行的操作
     * @return 返回callback的执行结果
     */
    @SuppressWarnings("unchecked")
    public static <T> T newTransInvoke(String dsId, Callable<T> callback) {
        // A null callback returns null before any session is pushed.
        if (callback == null) {
            return null;
        }
        String tmpId = dsId;
        if (tmpId == null) {
            tmpId = defaultDataSourceId;
        }
        AppData appData = AppData.getCurrentData();
        boolean success = false;
        // The pushed session gives the callback a transaction separate from the caller's.
        // endSession in finally receives success, which becomes true only after call() returns
        // normally, so any exception reaches it as false.
        TransactionContainer container = TransactionContainer.currentTransactionContainer(appData);
        container.pushTransactionSession(tmpId);
        try {
            Object o = callback.call();
            success = true;
            return (T) o;
        } catch (Exception ex) {
            throw ExceptionWrapper.wrapException(ex);
        } finally {
            container.endSession(success);
        }
    }

    /**
     * 开始操作的事务.
     *
     * @param dsId 要开始事务的数据源id
     * @return 如果开启了新的事务, 则返回true, 否则返回false
     * @deprecated 请使用{@link com.solrifen.emap.dao.DaoService#getConnection(String, boolean)}即可
     */
    @Deprecated
    public boolean beginTrans(String dsId) {
        LOG.error("Please use [getConnection(String, boolean)].");
        Monitor.addWrongUse("DaoService.beginTrans", false);
        AppData appData = AppData.getCurrentData();
        BooleanRef newTrans = new BooleanRef();
        // Opens or joins a transaction on the requested source and reports through the BooleanRef
        // whether a new one was started.
        getConnection0((dsId == null ? defaultDataSourceId : dsId), appData, true, newTrans);
        return newTrans.value;
    }

    /**
     * 结束事务处理.
     *
     * @param appData 当前的AppData
     * @param success 是否操作是成功的
     */
    public void endTrans(AppData appData, boolean success) {
        TransactionContainer.currentTransactionContainer(appData).endTransaction(success);
    }

    /**
     * The route to connections for doQuery, doUpdate, beginTrans and the getConnection overloads,
     * so the container tied to appData decides reuse and transaction state.
     */
    private static Connection getConnection0(String dsId, AppData appData,
                                             boolean needTrans, BooleanRef newTrans) {
        return TransactionContainer.currentTransactionContainer(appData).getConnection(dsId, needTrans, newTrans);
    }

    /**
     * 结束事务处理.
     *
     * @param success 是否操作成功
     */
    public void endTrans(boolean success) {
        endTrans(AppData.getCurrentData(), success);
    }

    /**
     * 获取当前应用数据源的数据库连接.
     * @param needTrans 是否需要事务
     * @return 当前数据库连接
     * @throws SQLException 获取连接出错
     */
    public Connection getConnection(boolean needTrans) throws SQLException {
        return getConnection(AppManager.currentApp().getDataSourceId(), needTrans);
    }

    /**
     * 获取当前数据库连接.
     *
     * @param dsId 数据源的id
     * @param needTrans 是否需要事务
     * @return 当前数据库连接
     */
    public Connection getConnection(String dsId, boolean needTrans) throws SQLException {
        // dsId is passed through unchanged; unlike lock, this does not replace a null id with the
        // default.
        return getConnection0(dsId, AppData.getCurrentData(), needTrans, null);
    }

    /**
     * 获取当前数据库连接.
     *
     * @param dsId 数据源的id
     * @return 当前数据库连接
     */
    public Connection getConnection(String dsId) throws SQLException {
        // Non-transactional variant, the same as getConnection(dsId, false).
        return getConnection0(dsId, AppData.getCurrentData(), false, null);
    }

    /**
     * An id set on the DaoParam overrides the factory's _ds attribute, so a param naming another
     * source redirects a query away from the source its factory is configured with.
     */
    private static String getDataSourceId(Dao dao, DaoParam param) {
        if (param != null && param.getDataSourceId() != null) {
            return param.getDataSourceId();
        }
        return (String) dao.getFactory().getAttribute(ATTR_DS_NAME);
    }

    /**
     * 获取使用的数据源id.
     *
     * @param factory 查询使用的EternaFactory
     * @return 该查询使用的数据源id
     */
    public String getDataSourceId(EternaFactory factory) {
        return (String) factory.getAttribute(ATTR_DS_NAME);
    }

    /**
     * 获取指定id对应的数据源
     *
     * @param dsId 数据源id
     * @return 数据源
     */
    public static DataSource getDataSource(String dsId) {
        return InitialDataSource.getDataSource(dsId);
    }

    public static String getDefaultDataSourceId() {
        return defaultDataSourceId;
    }

    public static SubScript makeRowPermissionSub(IUser user, DataInfo key, int type) {
        return DaoTool.makeRowPermissionSub(user, key, type);
    }

    /**
     * 设置指定的Dao的参数.
     *
     * @param dao     要设置参数的Dao
     * @param params  包含参数值的Map
     * @param appData 当前的AppData
     * @throws EternaException 当存在某个参数没有设置的情况
     */
    public void setParams(Dao dao, Map<String, ?> params, AppData appData) {
        // With no values supplied, each unset parameter must be covered by a default or be
        // dynamic, otherwise checkDynamic throws. Parameter indexes are 1-based.
        if (params == null || params.isEmpty()) {
            int count = dao.getParameterCount();
            for (int i = 1; i <= count; i++) {
                Parameter param = dao.getParameter(i);
                if (!dao.isParameterSetted(i)) {
                    if (!checkDefault(dao, param, i, appData)) {
                        checkDynamic(dao, param, i);
                    }
                }
            }
            return;
        }
        int count = dao.getParameterCount();
        // A single entry for a Dao with several parameters goes through setParamsByOneValue; a Dao
        // with one parameter uses the normal name-matched path.
        if (count > 1) {
            if (params.size() == 1) {
                Map.Entry<String, ?> one = params.entrySet().iterator().next();
                setParamsByOneValue(dao, one, appData);
                return;
            }
        }
        for (int i = 1; i <= count; i++) {
            Parameter param = dao.getParameter(i);
            if (!dao.isParameterSetted(i)) {
                setParam(dao, param, i, appData, params);
            }
        }
    }

    /**
     * The first unset parameter whose name matches the entry's key receives its value; later
     * parameters with the same name, and all others, fall back to defaults or dynamic handling. A
     * null key sets nameSetted from the start, yet the name == null test still lets every unset
     * parameter take the value. Example: for parameters a, b, b and the entry b=5, a gets its
     * default, the first b gets 5, and the second b gets a default or is ignored.
     */
    private void setParamsByOneValue(Dao dao, Map.Entry<String, ?> entry, AppData appData) {
        String name = entry.getKey();
        int count = dao.getParameterCount();
        boolean nameSetted = (name == null);
        for (int i = 1; i <= count; i++) {
            Parameter param = dao.getParameter(i);
            if (!dao.isParameterSetted(i)) {
                if (name == null || !nameSetted && name.equals(param.getName())) {
                    nameSetted = true;
                    // A force-default wrapper with a non-null default keeps that default, and
                    // because nameSetted is already true the entry's value is not passed on to a
                    // later parameter with the same name.
                    if (param instanceof EmapParameterWrapper) {
                        EmapParameterWrapper p = (EmapParameterWrapper) param;
                        if (p.isForceDefault() && checkDefault(dao, p, i, appData)) {
                            continue;
                        }
                    }
                    Object value = entry.getValue();
                    if (value != null) {
                        setValue(dao, param, i, value, appData);
                    } else {
                        dao.setObject(i, null);
                    }
                } else if (!checkDefault(dao, param, i, appData)) {
                    checkDynamic(dao, param, i);
                }
            }
        }
    }

    /**
     * Precedence: a force-default wrapper takes only its default, or null without one, and ignores
     * the map; otherwise a non-null map value is bound, a key present with a null value binds SQL
     * null, and a missing key tries the wrapper default and then dynamic handling.
     */
    private void setParam(Dao dao, Parameter param, int index, AppData appData, Map<String, ?> params) {
        EmapParameterWrapper pWrapper = null;
        if (param instanceof EmapParameterWrapper) {
            pWrapper = (EmapParameterWrapper) param;
            if (pWrapper.isForceDefault()) {
                if (!checkDefault(dao, pWrapper, index, appData)) {
                    dao.setObject(index, null);
                }
                return;
            }
        }
        String name = param.getName();
        Object value = params.get(name);
        if (value != null) {
            setValue(dao, param, index, value, appData);
        } else if (params.containsKey(name)) {
            dao.setObject(index, null);
        } else if (pWrapper == null || !checkDefault(dao, pWrapper, index, appData)) {
            checkDynamic(dao, param, index);
        }
    }

    /**
     * Dynamic parameters may be left out and are marked ignored; a missing ordinary parameter
     * raises an error naming the parameter, the Dao type and the Dao name.
     */
    private static void checkDynamic(Dao dao, Parameter param, int index) {
        if (dao.isDynamicParameter(index)) {
            dao.setIgnore(index);
        } else {
            String msg = "The param " + param.getName() + " hasn't setted in " + dao.getType() + " " + dao.getName()+ ".";
            throw new EternaException(msg);
        }
    }

    private static void setValue(Dao dao, Parameter param, int index, Object value, AppData appData) {
        try {
            // Strings go through setString so the Dao can convert text to the parameter's own
            // type; other values are passed as objects.
            if (value instanceof String) {
                dao.setString(index, (String) value);
            } else {
                dao.setObject(index, value);
            }
        } catch (Exception ex) {
            doSettedError(dao, param, value, ex);
        }
    }

    /**
     * Only EmapParameterWrapper parameters carry defaults; plain parameters report false so the
     * caller falls back.
     */
    private static boolean checkDefault(Dao dao, Parameter param, int index, AppData appData) {
        if (param instanceof EmapParameterWrapper) {
            return checkDefault(dao, (EmapParameterWrapper) param, index, appData);
        }
        return false;
    }

    private static boolean checkDefault(Dao dao, EmapParameterWrapper param, int index, AppData appData) {
        // A null default counts as no default: the method returns false and leaves the parameter
        // untouched.
        Object defaultValue = param.getDefaultValue(appData);
        if (defaultValue != null) {
            if (defaultValue instanceof String) {
                dao.setString(index, (String) defaultValue);
            } else {
                dao.setObject(index, defaultValue);
            }
            return true;
        }
        return false;
    }

    /**
     * A failed bind of any value other than the empty string is thrown with the Dao name,
     * parameter name and value. A failed empty string, such as "" for a numeric parameter, is
     * instead ignored when the parameter is dynamic and its dynamicDeal attribute is "0", and set
     * to null otherwise.
     */
    private static void doSettedError(Dao dao, Parameter param, Object value, Throwable ex) {
        if (!"".equals(value)) {
            StringAppender msg = StringTool.createStringAppender(64);
            msg.append("Dao:[").append(dao.getName()).append("] ");
            msg.append("param:[").append(param.getName()).append("] ");
            msg.append("value:[").append(value);
            msg.append("] preparer error.");
            throw new EternaException(msg.toString(), ex);
        }
        if (dao.isDynamicParameter(param.getIndex()) && "0".equals(param.getAttribute("dynamicDeal"))) {
            dao.setIgnore(param.getIndex());
        } else {
            dao.setObject(param.getIndex(), null);
        }
    }

    /**
     * Only calls that EmapQuery.checkAllRow selects get the connection-handling flag; all other
     * calls go straight to doQuery.
     */
    public ResultIterator doQueryWithEnv(DaoParam param, Query query, AppData appData) {
        if (!EmapQuery.checkAllRow(param)) {
            return doQuery(query, appData);
        }
        Map<String, Object> map = appData.getRequestAttributeMap();
        if (map == null) {
            map = new HashMap<>();
            // When the request attribute map is missing, a new map is stored in appData.maps[1] so
            // the flag below has somewhere to go.
            appData.maps[1] = map;
        }
        Object old = map.get("ETERNA_DONT_CLOSE_CONNECTION");
        try {
            // The flag holds only for this query: "0" when the param asks for auto close (pageSize
            // -2), "1" otherwise. The finally block restores the previous value or removes the
            // key, so later calls on the same AppData are unaffected.
            map.put("ETERNA_DONT_CLOSE_CONNECTION", param.isAutoClose() ? "0" : "1");
            return doQuery(query, appData);
        } finally {
            if (old == null) {
                map.remove("ETERNA_DONT_CLOSE_CONNECTION");
            } else {
                map.put("ETERNA_DONT_CLOSE_CONNECTION", old);
            }
        }
    }
}
