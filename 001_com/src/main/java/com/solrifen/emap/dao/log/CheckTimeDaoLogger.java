/*
 * Chooses, for each dao, between the full logger and this lighter check-time logger, and on the
 * lighter one queues only failed or slow calls. setStoreQuery parses a configuration string into a
 * shared static map and ROOT flag. initDaoLogger reads them to set each dao's logger name. At call
 * time, log either only tags the runtime node or hands off to the inherited full logging.
 */
package com.solrifen.emap.dao.log;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.dom4j.Element;

import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.DaoLogger;
import self.micromagic.eterna.dao.Query;
import self.micromagic.eterna.dao.impl.BaseDao;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringTool;
import self.micromagic.util.annotation.Config;
import self.micromagic.util.logging.TimeLogger;

/**
 * 检查查询是否用时过长，如果过长则输出日志。
 */
public class CheckTimeDaoLogger extends EmapDaoLogger implements DaoLogger {

	static {
		EmapTool.bindConfig();
	}

	public static final String CHECK_TIME_NAME = "checkTimeDaoLogger";
	private static final String STORE_QUERY_FLAG = "emap.logger.storeQuery";
	/**
	 * Calls that succeed within this many units of getPassTime(false) count as fast and are not
	 * queued, so 21 or less is fast.
	 */
	private static final long TIME_GAP = 21;

	private static Map<String, String> appConfig;
	private static Boolean rootConfig;

	@Config(name = STORE_QUERY_FLAG, description = "配置哪些应用需要保存查询日志的正则表达式")
	static void setStoreQuery(String config) {
		// An empty setting turns per-app selection off, so initDaoLogger falls back to its saveLog
		// argument.
		if (StringTool.isEmpty(config)) {
			appConfig = null;
			rootConfig = null;
		} else {
			// Parses comma-separated name:value pairs, so "ROOT:0,portal:1" gives ROOT to "0" and
			// portal to "1". The ROOT value becomes a three-state flag: "1" is true, "0" is false
			// and anything else is null.
			Map<String, String> tmp = StringTool.string2Map(config, ",", ':', true, false, null, null);
			String rootTmp = tmp.get("ROOT");
			if ("1".equals(rootTmp)) {
				rootConfig = true;
			} else if ("0".equals(rootTmp)) {
				rootConfig = false;
			} else {
				rootConfig = null;
			}
			appConfig = tmp;
		}
	}

	public static void initDaoLogger(BaseDao dao, IEmapApp app, boolean saveLog) {
		String appName = app.getName();
		Map<String, String> config = appConfig;
		// The app name is compared to the "ROOT" literal by reference. Non-Query daos, and every
		// dao when no configuration is set, simply follow saveLog.
		if (appName == "ROOT" || config == null || !(dao instanceof Query)) {
			dao.setLogTypeName(saveLog ? EmapDaoLogger.LOGGER_NAME : CHECK_TIME_NAME);
			return;
		}
		Boolean root = rootConfig;
		// The default is the ROOT flag when it is set, else saveLog. An app entry of "0" or "1"
		// overrides it, and any other value keeps the default.
		boolean needLog = root == null ? saveLog : root;
		String tmp = config.get(appName);
		if (tmp != null) {
			if ("0".equals(tmp)) {
				needLog = false;
			} else if ("1".equals(tmp)) {
				needLog = true;
			}
		} else {
			// With no entry, the decision passes to the parent app, recursively, until an entry is
			// found or the parent is null or ROOT. With "ROOT:0,portal:1", app sub under portal
			// resolves through portal to the full logger.
			IEmapApp parent = app.getParent();
			if (parent != null && parent.getName() != "ROOT") {
				initDaoLogger(dao, parent, saveLog);
				return;
			}
		}
		dao.setLogTypeName(needLog ? EmapDaoLogger.LOGGER_NAME : CHECK_TIME_NAME);
	}

	@Override
	public void log(Dao base, Element node, TimeLogger usedTime, Throwable error, Connection conn)
			throws EternaException, SQLException {
		// 如果dao查询成功并且执行时间未超过最小保存时间则检查DAO运行时关联信息后继续
		if (error == null && usedTime.getPassTime(false) <= TIME_GAP) {
			// A fast successful call only adds the app attribute to the runtime node; nothing is
			// queued.
			AppData appData = AppData.getCurrentData();
			checkRuntimeLog(base, appData);
			return;
		}
		// 否则，保存此次DAO查询操作信息
		super.log(base, node, usedTime, error, conn);
	}

}
