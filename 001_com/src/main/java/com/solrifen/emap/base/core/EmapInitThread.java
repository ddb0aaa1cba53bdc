/*
 * Runnable that InitAgent uses to execute IEmapInitObj instances. Built without an object, it
 * drains the agent's queue until getNextInitObj returns null. Built with one object (from
 * topInitPriority), it runs just that object and then calls endTop. Each object runs as admin
 * inside an environment from makeThreadEnv and is tracked by beginInit/endInit. It is torn down by
 * releaseThreadEnv.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.biz.logger.LoggerTask;
import com.solrifen.emap.biz.logger.TimeItem;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.mvc.CurrentThread;

import java.util.HashMap;

import org.dom4j.Element;
import org.slf4j.Logger;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

/**
 * 执行初始化动作的线程
 *
 */
public class EmapInitThread implements Runnable, ISysConst {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	private static ThreadLocal<Boolean> initFlag = new ThreadLocal<>();
	private static DaoService daoService = new DaoService();
	private static IUser guestUser = new EmapGuest();

	private final InitAgent initAgent;
	private final IEmapInitObj initObj;

	public EmapInitThread(InitAgent initAgent) {
		this.initAgent = initAgent;
		this.initObj = null;
	}

	public EmapInitThread(InitAgent initAgent, IEmapInitObj initObj) {
		this.initAgent = initAgent;
		this.initObj = initObj;
	}

	/**
	 * 判断当前线程是否是初始化线程
	 */
	public static boolean isInitThread() {
		// True only while run() is executing on the current thread.
		return (EmapInitThread.initFlag.get() != null);
	}

	/**
	 * 为当前线程创建执行参数项的环境
	 *
	 * @param appData  要使用的appData, 若为null则使用当前的
	 * @param user     初始化的用户, 若为null使用管理员, 若为guest则只修改CurrentThread
	 * @param nodeName 当前的修改日志节点名称
	 * @param nodeId   修改日志的id
	 * @param nodeDesc 修改日志的说明
	 * @return 返回的日志节点
	 */
	public static Element makeThreadEnv(AppData appData, IUser user, String nodeName, String nodeId, String nodeDesc) {
		if (appData == null) {
			appData = AppData.getCurrentData();
		}
		Element beginNode = null;
		// The context string is nodeName/nodeId(nodeDesc); for EmapEngine it is
		// init/engine(com.solrifen.emap.base.core.EmapEngine).
		if (nodeName != "job") {
			StringAppender buf = StringTool.createStringAppender();
			buf.append(nodeName).append('/').append(nodeId).append('(').append(nodeDesc).append(')');
			appData.caches[THREAD_CONTEXT] = buf.toString();
		}
		appData.maps[0] = new HashMap<String, String>(2);
		appData.maps[1] = new HashMap<String, String>(2);
		appData.maps[2] = new HashMap<String, Boolean>(2);
		// A node is begun only when a name is given and logging is on, so the returned node may be
		// null.
		if (nodeName != null && appData.getLogType() > 0) {
			beginNode = appData.beginNode(nodeName, nodeId, nodeDesc);
			beginNode.addAttribute("logSeriesId", EnvironmentInfo.currentLogSeriesId(appData));
		} appData.caches[TIME_LOG] = new TimeItem();
		// A null user runs as admin; a guest leaves CurrentThread unchanged; any other user is
		// installed.
		if (user == null) {
			CurrentThread.initAdmin(appData);
		} else if (!user.isGuest()) {
			CurrentThread.init(user);
		}
		return beginNode;
	}

	/**
	 * 清除当前线程中的执行参数项环境
	 *
	 * @param appData   要使用的appData, 若为null则使用当前的
	 * @param beginNode 日志节点
	 * @param err       while has error, set this
	 */
	public static void releaseThreadEnv(AppData appData, Element beginNode, Throwable err) {
		if (appData == null) {
			appData = AppData.getCurrentData();
		}
		// Nested finally blocks run each step even if an earlier one throws: end the transaction,
		// told whether err is null; clear CurrentThread; log environment changes; end the node;
		// clear the AppData.
		try {
			daoService.endTrans(appData, err == null);
		} finally {
			CurrentThread.clear();
			doThreadEnd(appData, beginNode, err);
		}
	}

	private static void doThreadEnd(AppData appData, Element beginNode, Throwable err) {
		try {
			LoggerTask.addEnvModifyLogger(appData, err);
		} finally {
			doClearAppData(appData, beginNode, err);
		}
	}

	private static void doClearAppData(AppData appData, Element beginNode, Throwable err) {
		try {
			if (beginNode != null) {
				appData.endNode(beginNode, err, null);
			}
		} finally {
			appData.clearData();
		}
	}

	@Override
	public void run() {
		EmapInitThread.initFlag.set(Boolean.TRUE);
		try {
			AppData appData = AppData.getCurrentData();
			if (this.initObj != null) {
				execInitObj(appData, this.initObj);
				this.initAgent.endTop();
			} else {
				IEmapInitObj initObj;
				while ((initObj = this.initAgent.getNextInitObj()) != null) {
					execInitObj(appData, initObj);
				}
				daoService.endTrans(appData, false);
			}
		} finally {
			EmapInitThread.initFlag.remove();
		}
	}

	private void execInitObj(AppData appData, IEmapInitObj obj) {
		Element beginNode = null;
		Throwable err = null;
		try {
			beginNode = makeThreadEnv(appData, null, "init", obj.getId(), obj.getClass().getName());
			this.initAgent.beginInit(obj);
			obj.initialize(appData);
		} catch (Throwable ex) {
			err = ex;
			LOG.error("Error in init [" + obj.getId() + "].", ex);
			checkNeedThrow(err);
		} finally {
			this.initAgent.endInit(obj);
			releaseThreadEnv(appData, beginNode, err);
		}
	}

	private void checkNeedThrow(Throwable err) {
		if (err instanceof Error) {
			this.initAgent.restartInitThread();
			throw (Error) err;
		}
	}

	/**
	 * Falls back to the shared guest user when none is bound.
	 */
	static IUser currentUser() {
		IUser user = CurrentThread.getUser();
		if (user == null) {
			user = guestUser;
		}
		return user;
	}

}
