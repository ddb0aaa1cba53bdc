/*
 * Loads Eterna factory containers from XML configuration and caches them by id, then uses the
 * default factory for two jobs. The first is a table-backed sequence generator. getDefaultFactory
 * builds the default factory lazily and resolves the ids of its getSequence, addSequence and
 * modifySequence objects. getNextSequence then runs those objects in a retry loop until an insert
 * or update affects exactly one row. The second job is a per-AppData cache that maps a
 * ResultIterator to one value valid over a range of rows.
 */
package com.solrifen.emap.base.common;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import self.micromagic.eterna.dao.Query;
import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.dao.Update;
import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.digester2.Digester;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.util.StringTool;
import self.micromagic.util.ref.StringRef;

public class EternaTool implements ISysConst {
	private static final Logger LOG = EmapTool.getLog();

	private static final String DEFAULT_ETERNA_CONFIG = "cp:/com/solrifen/emap/base/eterna.xml";
	/**
	 * 定义EternaModel中存放单张表缓存的AppData数据的key.
	 */
	private static final String RESULT_LINK_CACHE_FLAG = "emap.queryReault.link.cache";
	private static final String APP_NAME = "appName";
	private static final String SEQ_ID = "seqId";

	/**
	 * Object ids of the sequence query and updates, assigned only inside getDefaultFactory, so
	 * they hold nothing usable until that method has run once.
	 */
	private static int getSeqId;
	private static int addSeqId;
	private static int modifySeqId;

	private static DaoService daoService = new DaoService();

	/**
	 * Keyed by container id; getFactoryContainer reads it without a lock, and all writes happen
	 * while holding this map's monitor.
	 */
	private static Map<String, FactoryContainer> eternaCache =
			new HashMap<String, FactoryContainer>();

	private EternaTool() {
	}

	/**
	 * 获取已缓存的单表结果集
	 *
	 * @param rowNum
	 * @param ritr
	 * @param appData
	 * @return 单表结果集
	 */
	public static <T> T getResultLinkCache(int rowNum, ResultIterator ritr, AppData appData) {
		// The map lives in the AppData special data under RESULT_LINK_CACHE_FLAG, so each AppData
		// has its own cache; null comes back when no map exists, the iterator has no entry, or
		// rowNum falls outside the inclusive range, e.g. begin 10 and end 19 hit for row 19 but
		// miss for row 20.
		Map<ResultIterator, ResultLinkContainer<T>> cache =
				appData.getSpcialDataMap(RESULT_LINK_CACHE_FLAG);
		if (cache != null) {
			ResultLinkContainer<T> link = cache.get(ritr);
			if (link != null && rowNum >= link.getBegin() && rowNum <= link.getEnd()) {
				return link.getCache();
			}
		}
		return null;
	}

	/**
	 * 设置单表缓存的结果集
	 *
	 * @param begin
	 * @param end
	 * @param ritr
	 * @param obj
	 * @param appData
	 */
	@SuppressWarnings("unchecked")
	public static <T> void setResultLinkCache(int begin, int end, ResultIterator ritr, T obj,
			AppData appData) {
		Map<ResultIterator, ResultLinkContainer<T>> cache =
				appData.getSpcialDataMap(EternaTool.RESULT_LINK_CACHE_FLAG);
		// The first call for an AppData creates and registers the map; a later call for the same
		// iterator replaces its previous range and value.
		if (cache == null) {
			cache = new HashMap<ResultIterator, ResultLinkContainer<T>>();
			appData.setSpcialDataMap(EternaTool.RESULT_LINK_CACHE_FLAG, cache);
		}

		ResultLinkContainer<T> link = new ResultLinkContainer<T>(begin, end, obj);
		cache.put(ritr, link);
	}

	/**
	 * 获取指定业务的下一个连续序列
	 *
	 * @param app 应用业务
	 * @param seqId 类型（单号、学号等）
	 * @return 读取的编号值
	 * @throws SQLException
	 */
	public static long getNextSequence(IEmapApp app, String seqId) throws SQLException {
		// Uses a connection from the default data source, with initial value 1 and increment 1, so
		// a new sequence first returns 1.
		return getNextSequence(app.getName(), seqId, 1L, 1,
				daoService.getConnection(DaoService.getDefaultDataSourceId(), true));
	}

	/**
	 * 获取指定业务的下一个连续序列
	 *
	 * @param app 应用业务
	 * @param seqId 类型（单号、学号等）
	 * @param initValue 初始值
	 * @param increment 增量值
	 * @return 读取的编号值
	 * @throws SQLException
	 */
	public static long getNextSequence(IEmapApp app, String seqId, long initValue, int increment)
			throws SQLException {
		return getNextSequence(app.getName(), seqId, initValue, increment,
				daoService.getConnection(DaoService.getDefaultDataSourceId(), true));
	}

	/**
	 * 获取指定业务的下一个连续序列
	 *
	 * @param appName 应用名称
	 * @param seqId 类型（单号、学号等）
	 * @param initValue 初始值
	 * @param increment 增量值
	 * @param conn 设定好的数据库链接，不自动管理事务
	 * @return 读取的编号值
	 * @throws SQLException
	 */
	private static long getNextSequence(String appName, String seqId, long initValue, int increment,
			Connection conn) throws SQLException {
		// getDefaultFactory must run before modifySeqId and getSeqId are read, since it is what
		// assigns them.
		EternaFactory factory = getDefaultFactory();
		Update modify = factory.createUpdate(modifySeqId);
		modify.setString(APP_NAME, appName);
		modify.setString(SEQ_ID, seqId);

		Query query = factory.createQuery(getSeqId);
		query.setString(APP_NAME, appName);
		query.setString(SEQ_ID, seqId);
		// Each pass re-reads the row; the loop only exits when an insert or the update reports
		// exactly one changed row, otherwise it reads again.
		for (;;) {
			// -1 marks that no row was found, and it sends the loop down the insert path.
			long nextValue = -1;
			int tmpIncrement = 1;
			ResultIterator ritr = query.executeQuery(conn);
			if (ritr.hasNext()) {
				ResultRow row = ritr.nextRow();
				nextValue = row.getLong("nextValue");
				tmpIncrement = row.getInt("incrementSize");
			}
			if (nextValue == -1) {
				try {
					// A new row stores initValue + increment as the next value and returns
					// initValue, e.g. 100 and 5 store 105 and return 100; any exception is logged
					// at debug and the loop queries again.
					Update add = factory.createUpdate(addSeqId);
					add.setString(APP_NAME, appName);
					add.setString(SEQ_ID, seqId);
					add.setObject("nextValue", initValue + increment);
					add.setObject("incrementSize", increment);
					add.setObject("lastModified", new Timestamp(System.currentTimeMillis()));
					if (add.executeUpdate(conn) == 1) {
						return initValue;
					}
				} catch (Exception ex) {
					LOG.debug("ignore", ex);
				}
			} else {
				// Once the row exists, its stored incrementSize is used rather than the increment
				// argument, e.g. nextValue 7 with stored size 2 writes 9 and returns 7; the value
				// read is bound as oldValue.
				long newValue = nextValue + tmpIncrement;
				modify.setObject("oldValue", nextValue);
				modify.setObject("newValue", newValue);
				modify.setObject("lastModified", new Timestamp(System.currentTimeMillis()));
				if (modify.executeUpdate(conn) == 1) {
					return nextValue;
				}
			}
		}
	}

	/**
	 * Set on the first getDefaultFactory call and reused afterwards.
	 */
	private static EternaFactory defaultFactory;

	/**
	 * 获取EternaFactory对象
	 *
	 * @return 配置文件中的EternaFactory对象
	 */
	public static EternaFactory getDefaultFactory() {
		// The three sequence ids are resolved once, together with the factory.
		if (defaultFactory == null) {
			FactoryContainer container = getDefaultFactoryContainer();
			EternaFactory tmp = (EternaFactory) container.getFactory();
			defaultFactory = tmp;
			getSeqId = tmp.findObjectId("getSequence");
			addSeqId = tmp.findObjectId("addSequence");
			modifySeqId = tmp.findObjectId("modifySequence");
		}
		return defaultFactory;
	}

	/**
	 * 获取Eterna工厂容器
	 *
	 * @return 默认Eterna配置文件Eterna.xml的工厂容器
	 */
	public static FactoryContainer getDefaultFactoryContainer() {
		// Always cached under the id emap_default, sharing the global container.
		return getFactoryContainer("emap_default", DEFAULT_ETERNA_CONFIG, null, null, null, true);
	}

	/**
	 * 获取Eterna工厂容器
	 *
	 * @param id 工厂名
	 * @param config 工厂配置文件的文件名
	 * @param digester 使用的digester
	 * @param attrs 工厂初始属性
	 * @param shareContainer 共享的工厂容器
	 * @param needCache 是否需要缓存
	 *
	 * @return config配置文件的工厂容器
	 */
	public static FactoryContainer getFactoryContainer(String id, Object config, Digester digester,
			Map<String, ?> attrs, FactoryContainer shareContainer, boolean needCache) {
		// With caching, a lookup runs first without the lock; on a miss getFactoryContainer0
		// checks again under the lock, so only one container is built per id. Without caching,
		// every call builds a fresh container that is never stored.
		if (needCache) {
			FactoryContainer tmp = eternaCache.get(id);
			if (tmp != null) {
				return tmp;
			}
			synchronized (eternaCache) {
				return getFactoryContainer0(id, config, digester, attrs, shareContainer, needCache);
			}
		}
		return getFactoryContainer0(id, config, digester, attrs, shareContainer, needCache);
	}

	private static FactoryContainer getFactoryContainer0(String id, Object config, Digester digester,
			Map<String, ?> attrs, FactoryContainer shareContainer, boolean needCache) {
		if (needCache) {
			FactoryContainer tmp = eternaCache.get(id);
			if (tmp != null) {
				return tmp;
			}
		}
		// A null shared container falls back to the global one.
		FactoryContainer tmpShare = shareContainer;
		if (shareContainer == null) {
			tmpShare = ContainerManager.getGlobalContainer();
		}
		ClassLoader loader = null;
		// attrs may supply the class loader under eterna.classLoader; otherwise this class's
		// loader is used.
		if (attrs != null) {
			loader = (ClassLoader) attrs.get("eterna.classLoader");
		}
		if (loader == null) {
			loader = EternaTool.class.getClassLoader();
		}
		String mainConfig;
		String[] parents;
		// An array config gives the main file first and the rest as parents, e.g. {a, b, c} yields
		// main a and parents {b, c}; a one-element array gives null parents, and any other object
		// is used through toString.
		if (config instanceof String[]) {
			String[] tmpArr = (String[]) config;
			mainConfig = tmpArr[0];
			if (tmpArr.length > 1) {
				parents = new String[tmpArr.length - 1];
				System.arraycopy(tmpArr, 1, parents, 0, parents.length);
			} else {
				parents = null;
			}
		} else {
			mainConfig = config.toString();
			parents = null;
		}
		FactoryContainer container = ContainerManager.createFactoryContainer(id, mainConfig, parents,
				digester, attrs, loader, tmpShare, false);
		// reInit reports problems through msg; a non-empty message throws EternaException before
		// anything is cached.
		StringRef msg = new StringRef();
		container.reInit(msg);
		if (!StringTool.isEmpty(msg.getString())) {
			throw new EternaException("Error in init container [" + id + "], " + msg + ".");
		}
		if (needCache) {
			eternaCache.put(id, container);
		}
		return container;
	}

}
