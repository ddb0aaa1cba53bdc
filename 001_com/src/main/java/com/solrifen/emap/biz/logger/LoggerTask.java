/*
 * Takes logging requests, turns each into an ILoggerProcessor through the installed
 * ILoggerFactory, and queues it on a shared DoubleBufferList. ProcessorListListener drains that
 * list on another thread through processLogger. Until setLoggerFactory runs, each request's
 * arguments are buffered as an Object[] whose first slot names the factory method, with info
 * events kept separately. setLoggerFactory then hands the buffered requests to the new factory.
 * After clearWillList, or once a factory has been set and later removed by destroy, requests made
 * while no factory is present are dropped. destroy resets the state so that another factory can be
 * installed.
 */
package com.solrifen.emap.biz.logger;

import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.base.core.EmapInitThread;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.base.util.GuidUtil;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.mvc.CurrentThread;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.Element;
import org.slf4j.Logger;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.container.DoubleBufferList;
import self.micromagic.util.ref.ObjectRef;

/**
 * 记录日志的任务实现.
 */
public class LoggerTask {

	/**
	 * 日志对象.
	 */
	private static final Logger LOG = EmapTool.createSlf4jLogger();

	/**
	 * 临时日志的类型：INFO
	 */
	public static final String TEMP_LOG_TYPE_INFO = "info";

	/**
	 * 临时日志的类型：子日志的开始
	 */
	public static final String TEMP_LOG_TYPE_BEGIN = "begin";

	/**
	 * 临时日志的类型：子日志的结束
	 */
	public static final String TEMP_LOG_TYPE_END = "end";

	private static final String FN_INFO = "createErrorInfoLogger";
	private static final String FN_BEGIN = "createBeginSubLogger";
	private static final String FN_END = "createEndSubLogger";

	/**
	 * 日志对象的工厂
	 */
	private static ILoggerFactory loggerFactory;

	/**
	 * Set after initEnvOthers fails once, so later calls return at once; destroy clears it.
	 */
	private static boolean noneInitOthers;

	/**
	 * Set by init and passed to every processor; a null argument to init keeps the previous value.
	 */
	private static DaoService daoService;

	/**
	 * 日志对象的处理列表.
	 */
	private static DoubleBufferList<ILoggerProcessor> processorList;

	/**
	 * 在日志对象工厂创建之前的列表
	 */
	private static List<Object[]> willParamsList = new ArrayList<Object[]>(128);
	/**
	 * Buffers processInfoLogger calls as {app, logSeriesId, event} until a factory exists.
	 */
	private static List<Object[]> willInfoList = new ArrayList<Object[]>(32);

	private LoggerTask() {
	}

	/**
	 * 判断记录日志的任务是否有效.
	 */
	public static boolean isValid() {
		return loggerFactory != null;
	}

	/**
	 * 初始化其它环境属性.
	 */
	public static void initEnvOthers(AppData appData, Map<String, String> others) {
		if (noneInitOthers) {
			return;
		}
		try {
			// 采用局部变量
			ILoggerFactory f = loggerFactory;
			if (f != null) {
				// 已经初始了, 直接处理
				f.initEnvOthers(appData, others);
			}
		} catch (Throwable ex) {
			// Any failure disables further attempts until destroy resets the flag.
			noneInitOthers = true;
			LOG.error("Init env others error, please up emapLogger to 3.1.24.B43 or more.", ex);
		}
	}

	/**
	 * 添加数据访问日志.
	 */
	public static void addDaoLogger(InvokeInfo invokeInfo, String usedTime, EnvironmentInfo envInfo) {
		ILoggerFactory f = loggerFactory;
		if (f != null) {
			// 已经初始了, 直接处理
			LoggerEnvData envData = new LoggerEnvData(usedTime, CurrentThread.getUser());
			addLoggerProcessor(f.createDaoLogger(invokeInfo, envData, envInfo));
			return;
		}
		if (willParamsList != null) {
			// 还未初始化
			LoggerEnvData envData = new LoggerEnvData(usedTime, CurrentThread.getUser());
			synchronized (LoggerTask.class) {
				// 确认工厂没有变化
				f = loggerFactory;
				if (f == null && willParamsList != null) {
					// 记录参数到列表
					Object[] params = new Object[]{"createDaoLogger", invokeInfo, envData, envInfo};
					willParamsList.add(params);
				}
			}
			if (f != null) {
				// loggerFactory已初始化, 直接处理
				addLoggerProcessor(f.createDaoLogger(invokeInfo, envData, envInfo));
			}
		}
	}
	/**
	 * 添加WebService访问日志.
	 */
	public static void addWebServiceLogger(InvokeInfo invokeInfo, String endpoint,
			String usedTime, EnvironmentInfo envInfo) {
		ILoggerFactory f = loggerFactory;
		if (f != null) {
			// Unlike the DAO entry, no user is stored here, so LoggerEnvData falls back to the
			// thread's user when it is read.
			LoggerEnvData envData = new LoggerEnvData(usedTime);
			addLoggerProcessor(f.createWebServiceLogger(
					invokeInfo, endpoint, envData, envInfo));
			return;
		}
		if (willParamsList != null) {
			// 还未初始化
			LoggerEnvData envData = new LoggerEnvData(usedTime);
			synchronized (LoggerTask.class) {
				// 确认工厂没有变化
				f = loggerFactory;
				if (f == null && willParamsList != null) {
					// 记录参数到列表
					Object[] params = new Object[]{
							"createWebServiceLogger", invokeInfo, endpoint, envData, envInfo};
					willParamsList.add(params);
				}
			}
			if (f != null) {
				// loggerFactory已初始化, 直接处理
				addLoggerProcessor(f.createWebServiceLogger(
						invokeInfo, endpoint, envData, envInfo));
			}
		}
	}

	/**
	 * 添加环境改变的日志.
	 */
	public static void addEnvModifyLogger(AppData appData, Throwable error) {
		EnvironmentInfo envInfo = EnvironmentInfo.currentEnvironmentInfo(appData);
		// No processor is created when the app data has no environment info.
		if (envInfo == null) {
			// 无环境相关的属性则不处理
			return;
		}
		if (envInfo.getType() == "start" && !EmapEngine.isNowEngineEnd()) {
			// 系统启动过程中则不处理
			return;
		}
		// The request's TimeItem may be absent; when present, its pass time is formatted before it
		// is handed to the factory.
		TimeItem time = (TimeItem) appData.caches[ISysConst.TIME_LOG];
		if (time != null) {
			time.formatPassTime();
		}
		ILoggerFactory f = loggerFactory;
		if (f != null) {
			// 已经初始了, 直接处理
			addLoggerProcessor(f.createEnvModifyLogger(envInfo, time, error));
			return;
		}
		if (willParamsList != null) {
			// 还未初始化
			synchronized (LoggerTask.class) {
				// 确认工厂没有变化
				f = loggerFactory;
				if (f == null && willParamsList != null) {
					// 记录参数到列表
					Object[] params = new Object[]{"createEnvModifyLogger", envInfo, time, error};
					willParamsList.add(params);
				}
			}
			if (f != null) {
				// loggerFactory已初始化, 直接处理
				addLoggerProcessor(f.createEnvModifyLogger(envInfo, time, error));
			}
		}
	}

	/**
	 * 添加应用内部错误, 即调用信息.
	 *
	 */
	public static void addErrorInfoLogger(IEmapApp app, String level, String threadName,
			Object event, Throwable error, EnvironmentInfo envInfo) {
		// Errors already wrapped as LoggerException produce no entry, as processLogger does when a
		// processor fails.
		if (error instanceof LoggerException) {
			return;
		}
		ILoggerFactory f = loggerFactory;
		if (f != null) {
			// 已经初始了, 直接处理
			addLoggerProcessor(f.createErrorInfoLogger(app, level, threadName, event, error, envInfo));
			return;
		}
		if (willParamsList != null) {
			// 还未初始化
			synchronized (LoggerTask.class) {
				// 确认工厂没有变化
				f = loggerFactory;
				if (f == null && willParamsList != null) {
					// 记录参数到列表
					Object[] params = new Object[]{FN_INFO, app, level, threadName, event, error, envInfo};
					willParamsList.add(params);
				}
			}
			if (f != null) {
				// loggerFactory已初始化, 直接处理
				addLoggerProcessor(f.createErrorInfoLogger(app, level, threadName, event, error, envInfo));
			}
		}
	}

	/**
	 * 添加子日志的开始，在子调用开始时调用.
	 *
	 */
	public static void addBeginSubLogger(String type, String name, Object attrs,
			ObjectRef link, EnvironmentInfo envInfo) {
		ILoggerFactory f = loggerFactory;
		if(f != null){
			// 已经初始了, 直接处理
			addLoggerProcessor(f.createBeginSubLogger(type, name, attrs, link, envInfo));
			return;
		}
		if (willParamsList != null) {
			// 还未初始化
			synchronized (LoggerTask.class) {
				// 确认工厂没有变化
				f = loggerFactory;
				if (f == null && willParamsList != null) {
					// 记录参数到列表
					Object[] params = new Object[]{FN_BEGIN, type, name, attrs, link, envInfo};
					willParamsList.add(params);
				}
			}
			if (f != null) {
				// loggerFactory已初始化, 直接处理
				addLoggerProcessor(f.createBeginSubLogger(type, name, attrs, link, envInfo));
			}
		}
	}

	/**
	 * 添加子日志的结束，在子调用完成后调用.
	 *
	 */
	public static void addEndSubLogger(String usedTime,
				ObjectRef link, Throwable error, EnvironmentInfo envInfo) {
		ILoggerFactory f = loggerFactory;
		if(f != null){
			// 已经初始了, 直接处理
			LoggerEnvData envData = (usedTime == null ? null : new LoggerEnvData(usedTime));
			addLoggerProcessor(f.createEndSubLogger(envData, link, error, envInfo));
			return;
		}
		if (willParamsList != null) {
			// 还未初始化
			LoggerEnvData envData = (usedTime == null ? null : new LoggerEnvData(usedTime));
			synchronized (LoggerTask.class) {
				// 确认工厂没有变化
				f = loggerFactory;
				if (f == null && willParamsList != null) {
					// 记录参数到列表
					Object[] params = new Object[]{FN_END, envData, link, error, envInfo};
					willParamsList.add(params);
				}
			}
			if (f != null) {
				// loggerFactory已初始化, 直接处理
				addLoggerProcessor(f.createEndSubLogger(envData, link, error, envInfo));
			}
		}
	}

	/**
	 * 添加临时日志.
	 *
	 */
	public static void addTempLoggers(List<Object[]> tempLogs, EnvironmentInfo envInfo) {
		ILoggerFactory f = loggerFactory;
		if(f != null){
			// 已经初始了, 直接处理
			addLoggerProcessors(makeLoggerProcessors(f, tempLogs, envInfo));
			return;
		}
		if (willParamsList != null) {
			// 还未初始化
			synchronized (LoggerTask.class) {
				// 确认工厂没有变化
				f = loggerFactory;
				// Either every temp log of the batch is buffered or none is, since the check is
				// made once under the lock.
				if (f == null && willParamsList != null) {
					// 记录参数到列表
					for (Object[] args : tempLogs) {
						willParamsList.add(makeTempLogWillParams(args, envInfo));
					}
				}
			}
			if (f != null) {
				// loggerFactory已初始化, 直接处理
				addLoggerProcessors(makeLoggerProcessors(f, tempLogs, envInfo));
			}
		}
	}

	/**
	 * Rewrites one temp log into the layout used by the add methods. For example, {"begin", type,
	 * name, attrs, link} becomes {FN_BEGIN, type, name, attrs, link, envInfo}: slot 0 names the
	 * factory method, slots 1..n-1 are copied unchanged, and envInfo is appended.
	 */
	private static Object[] makeTempLogWillParams(Object[] args, EnvironmentInfo envInfo) {
		String type = (String) args[0];
		Object[] params = new Object[args.length + 1];
		System.arraycopy(args, 1, params, 1, args.length - 1);
		params[params.length - 1] = envInfo;
		if (TEMP_LOG_TYPE_BEGIN.equals(type)) {
			params[0] = FN_BEGIN;
		} else if (TEMP_LOG_TYPE_INFO.equals(type)) {
			params[0] = FN_INFO;
		} else if (TEMP_LOG_TYPE_END.equals(type)) {
			params[0] = FN_END;
			// For end logs, the usedTime string in slot 1 is replaced by a LoggerEnvData, as in
			// addEndSubLogger.
			params[1] = (args[1] == null ? null : new LoggerEnvData((String) args[1]));
		} else {
			// An unknown type throws inside the caller's lock, after earlier entries of the same
			// batch were already buffered.
			throw makeInvalidTempLogType(type);
		}
		return params;
	}

	/**
	 * Builds every processor before any is queued, so an invalid type throws before any part of
	 * the batch reaches the list. The argument positions per type match makeTempLogWillParams.
	 */
	private static List<ILoggerProcessor> makeLoggerProcessors(ILoggerFactory factory,
			List<Object[]> tempLogs, EnvironmentInfo envInfo) {
		List<ILoggerProcessor> result = new ArrayList<ILoggerProcessor>(tempLogs.size());
		for (Object[] args : tempLogs) {
			String type = (String) args[0];
			ILoggerProcessor one;
			if (TEMP_LOG_TYPE_BEGIN.equals(type)) {
				one = factory.createBeginSubLogger(
						(String) args[1], (String) args[2], args[3], (ObjectRef) args[4], envInfo);
			} else if (TEMP_LOG_TYPE_INFO.equals(type)) {
				one = factory.createErrorInfoLogger(
						(IEmapApp) args[1], (String) args[2], (String) args[3],
						args[4], (Throwable) args[5], envInfo);
			} else if (TEMP_LOG_TYPE_END.equals(type)) {
				LoggerEnvData envData = (args[1] == null ? null : new LoggerEnvData((String) args[1]));
				one = factory.createEndSubLogger(envData, (ObjectRef) args[2], (Throwable) args[3], envInfo);
			} else {
				throw makeInvalidTempLogType(type);
			}
			result.add(one);
		}
		return result;
	}

	private static RuntimeException makeInvalidTempLogType(String type) {
		return new IllegalArgumentException("Invalid temp log type [" + type + "].");
	}

	/**
	 * 处理info的日志信息.
	 *
	 */
	public static void processInfoLogger(IEmapApp app, AppData appData, Object event) {
		ILoggerFactory f = loggerFactory;
		if (f != null) {
			// 已经初始了, 直接处理
			String logSeriesId = EnvironmentInfo.currentLogSeriesId(appData);
			// Info events are handled by the factory at once and never become queued processors.
			f.processInfoLogger(app, logSeriesId, event);
			return;
		}
		if (willInfoList != null) {
			// 还未初始化
			String logSeriesId = EnvironmentInfo.currentLogSeriesId(appData);
			synchronized (LoggerTask.class) {
				// 确认工厂没有变化
				f = loggerFactory;
				if (f == null && willInfoList != null) {
					// 记录参数到列表
					Object[] params = new Object[]{app, logSeriesId, event};
					willInfoList.add(params);
				}
			}
			if (f != null) {
				// loggerFactory已初始化, 直接处理
				f.processInfoLogger(app, logSeriesId, event);
			}
		}
	}

	/**
	 * 创建日志的序列编号.
	 */
	public static String createLogSeriesId(AppData appData) {
		ILoggerFactory f = loggerFactory;
		// Without a factory, a random GUID serves as the series id.
		return (f != null ? f.createLogSeriesId(appData) : GuidUtil.getRandomGuid(appData));
	}

	/**
	 * 初始化任务.
	 */
	public static void init(DaoService service) {
		if (service != null) {
			daoService = service;
		}
	}

	/**
	 * 清空未创建成功的日志工厂而保存在列表中的数据.
	 */
	public static void clearWillList() {
		synchronized (LoggerTask.class) {
			// After this, requests made before any factory exists are discarded instead of
			// buffered.
			willParamsList = null;
			willInfoList = null;
		}
	}

	/**
	 * 设置记录日志的工厂.
	 */
	public static void setLoggerFactory(ILoggerFactory factory) {
		// Installing the factory that is already active throws before any state changes.
		checkSameFactory(factory);
		ILoggerFactory oldFactory;
		DoubleBufferList<ILoggerProcessor> oldList;
		synchronized (LoggerTask.class) {
			oldFactory = loggerFactory;
			oldList = processorList;
			if (factory != null) {
				// The processor list is created on the first install only and is reused by later
				// factories.
				if (oldList == null) {
					// 创建一个双数列, 用于存放日志处理器列表
					processorList = new DoubleBufferList<ILoggerProcessor>(
							32, new ProcessorListListener());
				}
				if (!CollectionUtils.isEmpty(willParamsList)) {
					// 有数据, 则增加到日志的列表中
					processorList.add(factory.createListProcessor(willParamsList));
				}
				if (!CollectionUtils.isEmpty(willInfoList)) {
					// Buffered info events are replayed synchronously while the lock is held.
					for (Object[] objs : willInfoList) {
						factory.processInfoLogger((IEmapApp) objs[0], (String) objs[1], objs[2]);
					}
				}
				willParamsList = null;
				willInfoList = null;
				// The factory is published last, after the buffers are nulled, so callers that see
				// it non-null never buffer again.
				loggerFactory = factory;
			}
		}
		// The old factory is destroyed outside the lock; any final processor it returns joins the
		// shared list.
		if (oldFactory != null) {
			ILoggerProcessor processor = oldFactory.destroy();
			if (processor != null && oldList != null) {
				oldList.add(processor);
			}
		}
	}

	private static void checkSameFactory(ILoggerFactory factory) {
		if (factory != null) {
			if (factory == loggerFactory) {
				throw new EternaException("Can't set same logger factory.");
			}
		}
	}

	/**
	 * 处理日志队列中的日志项目.
	 */
	static void processLogger(DoubleBufferList<ILoggerProcessor> list) {
		AppData appData = AppData.getCurrentData();
		// Sets up a thread environment for the drain run, which the finally block releases even if
		// processing throws.
		Element beginNode = EmapInitThread.makeThreadEnv(
				appData, null, "task", "processLogger", "List");
		DaoService tmpService = daoService;
		if (tmpService == null) {
			LOG.error("#E2140600016 The logger task hasn't initialized.");
		}
		try {
			Iterable<ILoggerProcessor> items = list.getObjects();
			// Keeps taking batches until getObjects returns null, handling each processor in turn.
			while (items != null) {
				for (ILoggerProcessor processor : items) {
					processLogger(tmpService, processor);
				}
				items = list.getObjects();
			}
		} finally {
			EmapInitThread.releaseThreadEnv(appData, beginNode, null);
		}
	}
	/**
	 * 处理单个日志项目.
	 * @param service 数据库的dao服务对象
	 * @param processor 要执行的日志项目
	 */
	public static void processLogger(DaoService service, ILoggerProcessor processor) {
		try {
			processor.process(service);
		} catch (Throwable ex) {
			LOG.error(processor.getLoggerMsg(), new LoggerException(ex));
		} finally {
			service.endTrans(true);
		}
	}

	/**
	 * 添加日志的处理对象.
	 *
	 */
	static void addLoggerProcessors(Collection<ILoggerProcessor> processors) {
		DoubleBufferList<ILoggerProcessor> tmp = processorList;
		if (tmp != null) {
			tmp.addAll(processors);
		}
	}

	/**
	 * 添加日志的处理对象.
	 *
	 */
	static void addLoggerProcessor(ILoggerProcessor processor) {
		// Reads the field once; when no list exists (before the first factory or after destroy),
		// the processor is dropped.
		DoubleBufferList<ILoggerProcessor> tmp = processorList;
		if (tmp != null) {
			tmp.add(processor);
		}
	}

	/**
	 * 销毁任务.
	 */
	public static void destroy() {
		ILoggerFactory oldFactory;
		DoubleBufferList<ILoggerProcessor> oldList;
		synchronized (LoggerTask.class) {
			oldFactory = loggerFactory;
			oldList = processorList;
			loggerFactory = null;
			processorList = null;
			// Clearing this flag lets initEnvOthers try again with the next factory.
			noneInitOthers = false;
		}
		if (oldFactory != null) {
			// The old factory's final processor is added to the list that was just detached,
			// followed by a pause of 11 ms.
			ILoggerProcessor processor = oldFactory.destroy();
			if (processor != null && oldList != null) {
				oldList.add(processor);
			}
			// 等待一小段时间
			try {
				Thread.sleep(11);
			} catch (InterruptedException ex) {
				// ignore
			}
		}
	}

}
