/*
 * Base class for Quartz jobs that run a task inside an application. execute sets up a thread
 * environment, checks that the job class was loaded by the application's current class loader, and
 * then runs runTask through AppManager.call. If the job comes from an outdated loader, it removes
 * the job from the scheduler and re-registers the Spring bean's task instead. The thread
 * environment is always released in finally, and any recorded error is passed along with it.
 */
package com.solrifen.emap.biz.task;

import com.solrifen.emap.base.core.EmapInitThread;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.pedestal.app.IAppCallback;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import org.dom4j.Element;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

import self.micromagic.eterna.model.AppData;

/**
 * 定时任务项基类.
 */
public abstract class EmapJob implements Job, ISysConst {
	private static final Logger LOG = EmapTool.createSlf4jLogger();

	@Override
	public void execute(final JobExecutionContext context) throws JobExecutionException {
		// Filled in by makeThreadEnv and handed back to releaseThreadEnv in finally, which may
		// therefore receive null if setup failed.
		Element beginNode = null;
		Throwable err = null;
		AppData appData = AppData.getCurrentData();
		try {
			JobKey key = context.getJobDetail().getKey();
			beginNode = EmapInitThread.makeThreadEnv(appData, null, JOB_NODE_TYPE, key.getName(), key.getGroup());
			// Stores the Quartz context in the thread's AppData so that task code running later on
			// this thread can reach it.
			appData.caches[THREAD_CONTEXT] = context;
			IEmapApp app = this.getJobApp();
			ClassLoader appLoader = app.getClassLoader();
			ClassLoader nowLoader = this.getClass().getClassLoader();
			// The task runs only for the ROOT app, or when this generated job class was loaded by
			// the app's current loader.
			if (app.getName() == "ROOT" || nowLoader == appLoader) {
				EnvironmentInfo.initEnvData(appData, app, null);
				AppManager.call(app, new IAppCallback<Void>() {
					public Void invoke() throws Exception {
						runTask();
						return null;
					}
				});
				// Returning here skips the removal and re-registration path below.
				return;
			}

			// 老的加载器中的任务需要删除
			TaskManager.removeTask(key.getGroup(), key.getName(), context.getScheduler());
			if (appLoader != null) {
				// 新加载器中的任务需要重新配置
				ApplicationContext spring = app.getSpring();
				if (spring != null) {
					String groupName = key.getGroup();
					// The group has the form app/encodedSpringName, e.g. "app1/sampleTask" gives
					// index 4 and the bean name "sampleTask".
					int index = groupName.indexOf('/');
					String name = TaskClassLoadHelper.decodeSpringName(groupName.substring(index + 1));
					TaskManager.resetTask(name, spring.getBean(name), key.getName());
				}
			}
		} catch (Throwable ex) {
			// Kept so that finally reports the failure to releaseThreadEnv.
			err = ex;
			// An Error never reaches the log call: needLog rethrows it. Any other throwable is
			// logged and rethrown as a JobExecutionException.
			if (needLog(err, context)) {
				LOG.error("Error in task [" + context.getJobDetail().getKey() + "].", ex);
				throw new JobExecutionException(ex.getMessage(), ex);
			}
		} finally {
			EmapInitThread.releaseThreadEnv(appData, beginNode, err);
		}
	}

	/**
	 * Error类型的异常会输出到标准错误流后直接抛出, 其它异常需要记录日志.
	 */
	private static boolean needLog(Throwable err, JobExecutionContext context) {
		// An Error is printed to System.err and rethrown, so it propagates past execute unchanged.
		if (err instanceof Error) {
			System.err.println("Error in task [" + context.getJobDetail().getKey() + "]:" + err);
			err.printStackTrace(System.err);
			throw (Error) err;
		}
		return true;
	}

	/**
	 * 由子类重写, 用于返回任务所在的应用对象.
	 */
	protected abstract IEmapApp getJobApp();

	/**
	 * 由子类重写, 用于执行任务.
	 */
	protected abstract void runTask() throws Exception;

	/**
	 * Node type passed to makeThreadEnv for job threads.
	 */
	public static final String JOB_NODE_TYPE = "job";
}
