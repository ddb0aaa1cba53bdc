package com.solrifen.emap.dao;

import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.platform.ISysConst;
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
 * 数据服务. 提供对数据库访问的相关功能。
 *
 */
@Service
public class DaoService {
	private static final Logger LOG = EmapTool.createSlf4jLogger();

	/** Dao所在数据源不存在. */
	public static final String EC_NONE_DB = "#E2140200061";
	/** 不可以当前使用的数据源不一致. */
	public static final String EC_DB_OTHER = "#E2140200091";
	/** 进行dao操作时没有权限. */
	private static final String EC_NO_PERMISSION = "#E2140400031";

	/** dao工厂属性中数据源编号的key. */
	public static final String ATTR_DS_NAME = "_ds";

	/** 设置默认的访问数据库的数据源编号. */
	@Config(name = "context.dataSourceId", description = "访问数据库的默认数据源编号", defaultValue = "DB_EMAP_BIZ_BASE")
	private static String defaultDataSourceId;

	static {
		// 绑定配置
		EmapTool.bindConfig();
	}

	/**
	 * lock.
	 *
	 * @param name    表名.
	 * @param dsId    数据库编号.
	 */
	public void lock(String name, String dsId) {
		// A null dsId falls back to the default from "context.dataSourceId".
		String tmpId = dsId == null ? defaultDataSourceId : dsId;
		try {
			// Asks for a connection that takes part in the current transaction, so the lock is
			// held on the same connection as the caller's later work.
			Connection conn = this.getConnection(tmpId, true);
			DataBaseLocker.lock(conn, name, AuthTool.currentUserId());
		} catch (SQLException ex) {
			throw new ExceptionWrapper(ex);
		}
	}

	/**
	 * lock.
	 *
	 * @param name 表名.
	 */
	public void lock(String name) {
		this.lock(name, AppManager.currentApp().getDataSourceId());
	}


	/**
	 * Takes its own connection straight from the data source, outside the transaction container,
	 * so the lock does not depend on the caller's transaction. A null dsId falls back to the
	 * configured default.
	 */
	public <T> T lockAndInvoke(String name, String dsId, Callable<T> callback) {
		DataSource ds = DaoService.getDataSource(dsId == null ? defaultDataSourceId : dsId);
		Connection conn = null;
		try {
			conn = ds.getConnection();
			// Auto-commit is off so the lock taken below stays held until the commit in finally.
			conn.setAutoCommit(false);
			conn.setReadOnly(false);
			DataBaseLocker.lock(conn, name, "emap_temp_lock");
			return callback.call();
		} catch (Exception ex) {
			throw ExceptionWrapper.wrapException(ex);
		} finally {
			try {
				if (conn != null) {
					// The commit runs whether or not the callback threw. A SQLException here
					// replaces any exception from the callback.
					conn.commit();
					conn.close();
				}
			} catch (SQLException ex) {
				throw new ExceptionWrapper(ex);
			}
		}
	}


	/**
	 * 获取数据库的当前时间.
	 *
	 * @param dsId 数据源编号
	 * @return 数据库的当前时间
	 */
	public long getDataBaseTime(String dsId) {
		String tmpId = dsId == null ? defaultDataSourceId : dsId;
		try {
			Connection conn = this.getConnection(tmpId);
			return DataBaseLocker.getDataBaseTime(conn).getTime();
		} catch (SQLException ex) {
			throw new ExceptionWrapper(ex);
		}
	}


	/**
	 * 获取数据库的当前时间，使用应用注册的数据源编号.
	 * @see #getDataBaseTime(java.lang.String)
	 *
	 * @return 数据库当前时间
	 */
	public long getDataBaseTime() {
		return this.getDataBaseTime(AppManager.currentApp().getDataSourceId());
	}

	/**
	 * 设置的查询的执行.
	 *
	 * @param query   查询
	 * @param appData 数据参数
	 * @return 查询结果
	 */
	public ResultIterator doQuery(Query query, AppData appData) {
		ResultIterator result;
		try {
			// param may be null. getDataSourceId then uses the factory's "_ds" attribute.
			DaoParam param = (DaoParam)appData.caches[ISysConst.EMAP_PARAM];
			String dsId = getDataSourceId(query, param);
			// When checkAllRow holds, the connection is requested as transactional.
			boolean needTrans = EmapQuery.checkAllRow(param);
			Connection conn = getConnection0(dsId, appData, needTrans, null);
			if (query instanceof EmapQuery) {
				result = ((EmapQuery) query).executeQuery(conn, appData);
			} else {
				result = query.executeQuery(conn);
			}
		} catch (EternaException ex) {
			// NO_PERMISSION is one shared instance compared by identity. Any other
			// EternaException, even with the same message, is rethrown.
			if (ex != DaoTool.NO_PERMISSION) {
				throw ex;
			}
			LOG.warn(EC_NO_PERMISSION + " No permission for query [" + query.getName()
					+ "] in container ["
					+ query.getFactory().getFactoryContainer().getId() + "].");
			if (query instanceof EmapQuery) {
				result = ((EmapQuery) query).getEmptyResult();
			} else {
				// Builds a result with zero rows. finishCreateRow marks it complete so callers can
				// iterate it as an empty result.
				CustomResultIterator tmp = new self.micromagic.eterna.dao.CustomResultIterator(
						query.getReaderManager(), null);
				tmp.finishCreateRow();
				result = tmp;
			}
		} catch (SQLException ex) {
			throw new ExceptionWrapper(ex);
		}
		return result;
	}


	/**
	 * 更新操作执行.
	 *
	 * @param update  更新操作
	 * @param appData 数据参数
	 * @return 数据表中，已改变的行数
	 */
	public int doUpdate(Update update, AppData appData) {
		int result = 0;
		try {
			DaoParam param = (DaoParam)appData.caches[ISysConst.EMAP_PARAM];
			String dsId = getDataSourceId(update, param);
			Connection conn = getConnection0(dsId, appData, true, null);
			if (update instanceof EmapUpdate) {
				result = ((EmapUpdate) update).executeUpdate(conn, appData);
			} else {
				result = update.executeUpdate(conn);
			}
		} catch (EternaException ex) {
			// With no permission, an update is logged and returns 0 instead of failing.
			if (ex != DaoTool.NO_PERMISSION) {
				throw ex;
			}
			LOG.warn(EC_NO_PERMISSION + " No permission for update ["
					+ update.getName() + "] in container ["
					+ update.getFactory().getFactoryContainer().getId() + "].");
		} catch (SQLException ex) {
			throw new ExceptionWrapper(ex);
		}
		return result;
	}

	/**
	 * 通过事务执行逻辑. 通过新对象获取一个新的数据库连接进行事务处理，本方法调用结束后统一关闭新获取的连接,
	 * 可以和已有的事务并存. 使用应用注册的数据源.
	 *
	 * @param callback 处理
	 * @param <T>      the type parameter
	 * @return 处理结果 t
	 */
	public static <T> T newTransInvoke(Callable<T> callback) {
		return newTransInvoke(AppManager.currentApp().getDataSourceId(), callback);
	}

	/**
	 * 通过新对象获取一个新的数据库连接进行事务处理，本方法调用结束后统一关闭.
	 *
	 * @param dsId     数据库id
	 * @param callback 回调
	 */
	public static <T> T newTransInvoke(String dsId, Callable<T> callback) {
		// A null callback returns null without opening a session.
		if (callback == null) {
			return null;
		}
		String tmpId = dsId;
		if (tmpId == null) {
			tmpId = defaultDataSourceId;
		}
		AppData appData = AppData.getCurrentData();
		boolean success = false;
		TransactionContainer container = TransactionContainer.currentTransactionContainer(appData);
		// Every push is paired with endSession in finally. success stays false when the callback
		// throws, so endSession(false) is called.
		container.pushTransactionSession(tmpId);
		try {
			T result = callback.call();
			success = true;
			return result;
		} catch (Exception ex) {
			throw ExceptionWrapper.wrapException(ex);
		} finally {
			container.endSession(success);
		}
	}

	/**
	 * 开始事务(只支持一种数据源). 数据库启用只能使用ET的模型，不支持spring的事务.
	 * 使用newTransInvoke方法替代本方法.
	 *
	 * @param dsId 数据库编号
	 * @return 是否开启了新的事务
	 */
	@Deprecated
	public boolean beginTrans(String dsId) {
		LOG.error("Please use [getConnection(String, boolean)].");
		// Records a wrong use on every call. A caller must still pair this with endTrans.
		Monitor.addWrongUse("DaoService.beginTrans", false);
		AppData appData = AppData.getCurrentData();
		BooleanRef newTrans = new BooleanRef();
		// newTrans tells whether this call opened the transaction or joined an existing one.
		getConnection0(dsId == null ? defaultDataSourceId : dsId, appData, true, newTrans);
		return newTrans.value;
	}

	/**
	 * 结束事务(方法beginTrans调用之后需要关闭事务).
	 *
	 * @param appData 数据参数
	 * @param success 事务是否提交
	 */
	public void endTrans(AppData appData, boolean success) {
		TransactionContainer.currentTransactionContainer(appData).endTransaction(success);
	}

	/**
	 * 通过参数获取数据库连接.
	 *
	 * @param dsId       数据库id
	 * @param appData    数据参数
	 * @param needTrans  事务是否处理
	 * @param newTransRef 新事务提交引用
	 * @return 数据库连接 connection
	 */
	private static Connection getConnection0(String dsId, AppData appData, boolean needTrans,
			BooleanRef newTransRef) {
		TransactionContainer container = TransactionContainer.currentTransactionContainer(appData);
		return container.getConnection(dsId, needTrans, newTransRef);
	}

	/**
	 * 结束事务(方法beginTrans调用之后需要关闭事务).
	 *
	 * @param success 事务是否提交
	 */
	public void endTrans(boolean success) {
		this.endTrans(AppData.getCurrentData(), success);
	}

	/**
	 * 获取数据库连接. <p>
	 *     使用后会自动关闭连接.
	 * </p>
	 *
	 * @param needTrans     是否需要加入事务
	 * @return 数据库连接 connection
	 * @throws SQLException the SQLException
	 */
	public Connection getConnection(boolean needTrans) throws SQLException {
		return this.getConnection(AppManager.currentApp().getDataSourceId(), needTrans);
	}

	/**
	 * 获取数据库连接. <p>
	 *     使用后会自动关闭连接.
	 * </p>
	 *
	 * @param dataSourceId 数据库编号
	 * @param needTrans    是否需要加入事务
	 * @return 数据库连接 connection
	 * @throws SQLException the SQLException
	 */
	public Connection getConnection(String dataSourceId, boolean needTrans) throws SQLException {
		return getConnection0(dataSourceId, AppData.getCurrentData(), needTrans, null);
	}

	/**
	 * 获取数据库连接. <p>
	 *     使用后会自动关闭连接，不开启事务.
	 * </p>
	 *
	 * @param dataSourceId 数据库编号
	 * @return 数据库连接 connection
	 * @throws SQLException the SQLException
	 */
	public Connection getConnection(String dataSourceId) throws SQLException {
		return getConnection0(dataSourceId, AppData.getCurrentData(), false, null);
	}

	/**
	 * 获取dao中的数据库编号.
	 *
	 * @param dao   the dao
	 * @param param the param
	 * @return the data source id
	 */
	private static String getDataSourceId(Dao dao, DaoParam param) {
		// A data source id in DaoParam takes precedence over the factory attribute "_ds".
		if (param != null && param.getDataSourceId() != null) {
			return param.getDataSourceId();
		}
		return (String) dao.getFactory().getAttribute(ATTR_DS_NAME);
	}

	/**
	 * 直接获取factory里面的数据编号.
	 *
	 * @param factory the factory
	 * @return the data source id from attribute
	 */
	public String getDataSourceId(EternaFactory factory) {
		return (String) factory.getAttribute(ATTR_DS_NAME);
	}

	/**
	 * 获取数据源 Eterna内部提供的数据连接.
	 *
	 * @param dataSourceId 数据源编号
	 * @return the data source
	 */
	public static DataSource getDataSource(String dataSourceId) {
		return InitialDataSource.getDataSource(dataSourceId);
	}

	/**
	 * 获取默认数据源.
	 *
	 * @return the default data source id
	 */
	public static String getDefaultDataSourceId() {
		return defaultDataSourceId;
	}

	/**
	 * 生成数据权限 sql片段. 参数type表示需要的权限:
	 *			IUser.SELECT_PERMISSION   查询权限
	 *			IUser.UPDATE_PERMISSION   写权限
	 * @param user      用户信息
	 * @param key       要判断的权限key，在dao中设置为@rowPermissionIndex，在service层为dao值
	 * @param type      需要的权限
	 * @return SubScript
	 */
	public static SubScript makeRowPermissionSub(IUser user, DataInfo key, int type) {
		return DaoTool.makeRowPermissionSub(user, key, type);
	}


	/**
	 * 设置数据库操作对象的参数.
	 *
	 * @param dao     操作对象
	 * @param params  值
	 * @param appData 数据参数
	 */
	public void setParams(Dao dao, Map<String, ?> params, AppData appData) {
		// Without values, each unset parameter gets its default, else is ignored if dynamic, else
		// checkDynamic throws.
		if (params == null || params.isEmpty()) {
			// 没有需要设置的参数，进行默认值或动态语句处理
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
		// A single entry with several parameters is applied by name, or to all of them when the
		// key is null. For example, {"id": 5} on a three-parameter dao sets only the first
		// parameter named "id". The other two get defaults or are ignored.
		if (count > 1 && params.size() == 1) {
			// 如果只有一个传值，并且需要设置的参数个数大于1，则设置所有参数
			//   这种设置方法的参数名字可以为空，并且可以指定设置到某一个名字的参数上
			@SuppressWarnings({"unchecked"})
			java.util.Map.Entry<String, ?> one = params.entrySet().iterator().next();
			setParamsByOneValue(dao, one, appData);
		} else {
			// 正常设置参数
			for (int i = 1; i <= count; i++) {
				Parameter param = dao.getParameter(i);
				if (!dao.isParameterSetted(i)) {
					setParam(dao, param, i, appData, params);
				}
			}
		}
	}

	/**
	 * 根据一个参数的名值进行对所有参数的设置.
	 * 这种方法会按照参数的顺序进行设置，如果参数默认值被设置，则不再设置此参数
	 *
	 * @param dao    操作对象
	 * @param entry  位置
	 * @param appData 数据参数
	 */
	private void setParamsByOneValue(Dao dao, Map.Entry<String, ?> entry, AppData appData) {
		String name = entry.getKey();
		int count = dao.getParameterCount();
		boolean nameSetted = name == null;
		for (int i = 1; i <= count; i++) {
			Parameter param = dao.getParameter(i);
			if (!dao.isParameterSetted(i)) {
				// Once the named parameter has been set (nameSetted), later parameters with the
				// same name are treated like non-matching ones. A null name matches every unset
				// parameter.
				if (name != null && (nameSetted || !name.equals(param.getName()))) {
					if (!checkDefault(dao, param, i, appData)) {
						checkDynamic(dao, param, i);
					}
					continue;
				}
				nameSetted = true;

				if (param instanceof EmapParameterWrapper) {
					// 进行强制默认值处理
					EmapParameterWrapper p = (EmapParameterWrapper) param;
					// Here a forced default wins only if it is non-null; otherwise the passed
					// value is used. This differs from setParam, which writes null.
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
			}
		}
	}

	/**
	 * 设置参数.
	 *
	 * @param dao     操作对象
	 * @param param   参数对象
	 * @param index   参数位置
	 * @param appData 数据参数
	 * @param params  有值的参数
	 */
	private void setParam(Dao dao, Parameter param, int index, AppData appData, Map<String, ?> params) {
		EmapParameterWrapper pWrapper = null;
		if (param instanceof EmapParameterWrapper) {
			pWrapper = (EmapParameterWrapper) param;
			// With forceDefault, any passed value is ignored. Without a non-null default the
			// parameter becomes SQL null.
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
			// 如果有值则直接设置
			setValue(dao, param, index, value, appData);
		} else if (params.containsKey(name)) {
			// 如果放在Map中的key是null, 则表示要向数据库设置null值
			dao.setObject(index, null);
		} else {
			if (pWrapper != null && checkDefault(dao, pWrapper, index, appData)) {
				return;
			}
			checkDynamic(dao, param, index);
		}
	}

	/**
	 * 检查参数是否需要进行动态处理.
	 *
	 * @param dao     操作对象
	 * @param param   参数对象
	 * @param index   参数位置
	 */
	private static void checkDynamic(Dao dao, Parameter param, int index) {
		// Only dynamic parameters may be left out; they are dropped from the statement. A missing
		// non-dynamic parameter is an error.
		if (dao.isDynamicParameter(index)) {
			dao.setIgnore(index);
		} else {
			String msg = "The param " + param.getName() + " hasn't setted in " + dao.getType()
					+ " " + dao.getName() + ".";
			throw new EternaException(msg);
		}
	}

	/**
	 * 设置参数值.
	 *
	 * @param dao     操作符
	 * @param param   参数
	 * @param index   位置
	 * @param value   值
	 * @param appData 数据参数
	 */
	private static void setValue(Dao dao, Parameter param, int index, Object value, AppData appData) {
		try {
			if (value instanceof String) {
				dao.setString(index, (String) value);
			} else {
				dao.setObject(index, value);
			}
		} catch (Exception ex) {
			// Any failure from setString or setObject goes through doSettedError, which may turn
			// it into null instead of throwing.
			doSettedError(dao, param, value, ex);
		}
	}

	/**
	 * 检查参数的默认值, 如果有默认值则将其设置到参数上.
	 *
	 * @param dao     操作符
	 * @param param   参数
	 * @param index   取值位置
	 * @param appData 数据参数
	 * @return 是否设置了默认值
	 */
	private static boolean checkDefault(Dao dao, Parameter param, int index, AppData appData) {
		if (param instanceof EmapParameterWrapper) {
			return checkDefault(dao, (EmapParameterWrapper) param, index, appData);
		}
		return false;
	}

	/**
	 * Check default boolean.
	 *
	 * @param dao     the dao
	 * @param param   the param
	 * @param index   the index
	 * @param appData the app data
	 * @return the boolean
	 */
	private static boolean checkDefault(Dao dao, EmapParameterWrapper param, int index, AppData appData) {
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
	 * Do setted error.
	 *
	 * @param dao   the dao
	 * @param param the param
	 * @param value the value
	 * @param ex    the ex
	 */
	private static void doSettedError(Dao dao, Parameter param, Object value, Throwable ex) {
		// A non-empty value that fails is reported with dao, parameter and value. An empty string
		// becomes SQL null, or is ignored when the parameter is dynamic with dynamicDeal "0".
		if (!"".equals(value)) {
			StringAppender msg = StringTool.createStringAppender(64);
			msg.append("Dao:[").append(dao.getName()).append("] ");
			msg.append("param:[").append(param.getName()).append("] ");
			msg.append("value:[").append(value).append("] preparer error.");
			throw new EternaException(msg.toString(), ex);
		} else {
			if (dao.isDynamicParameter(param.getIndex())
					&& "0".equals(param.getAttribute("dynamicDeal"))) {
				dao.setIgnore(param.getIndex());
			} else {
				dao.setObject(param.getIndex(), null);
			}
		}
	}

	/**
	 * 执行查询.
	 *
	 * @param param  dao执行参数
	 * @param query   查询对象
	 * @param appData 数据参数
	 * @return the result iterator
	 */
	public ResultIterator doQueryWithEnv(DaoParam param, Query query, AppData appData) {
		// Without checkAllRow the connection flag is left untouched.
		if (!EmapQuery.checkAllRow(param)) {
			return this.doQuery(query, appData);
		}

		Map<String, Object> map = appData.getRequestAttributeMap();
		if (map == null) {
			map = new HashMap<>();
			// The new map is kept on appData so the flag put below survives past this method.
			appData.maps[1] = map;
		}
		Object old = map.get("ETERNA_DONT_CLOSE_CONNECTION");

		try {
			// isAutoClose true gives "0" and false gives "1". The finally block restores or
			// removes the earlier value, so the flag covers only this query.
			map.put("ETERNA_DONT_CLOSE_CONNECTION", param.isAutoClose() ? "0" : "1");
			return this.doQuery(query, appData);
		} finally {
			if (old == null) {
				map.remove("ETERNA_DONT_CLOSE_CONNECTION");
			} else {
				map.put("ETERNA_DONT_CLOSE_CONNECTION", old);
			}
		}
	}

}
