/*
 * Spring controller for application administration: reloading base data, the app manager or single
 * apps, adding apps, reloading the read-only data source and clearing dictionary caches. In a
 * cluster, several of these calls also queue an AppSyncTask entry naming this bean's id and the
 * method, for the same call elsewhere. manageApp is the HTTP entry point and dispatches on the
 * "type" parameter. App reloads are not run inline but queued in DelayReloadThread. Released class
 * loaders are recorded as "appName|datetime" so showCache can log them after a forced GC.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.biz.container.ContainerManager;
import com.solrifen.emap.biz.logger.TimeItem;
import com.solrifen.emap.core.Tool;
import com.solrifen.emap.dao.ds.ReadOnlyDataSource;
import com.solrifen.emap.pedestal.app.AppSyncTask;
import com.solrifen.emap.pedestal.app.DictionaryContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.convert.Property;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.FormatTool;
import self.micromagic.util.StringTool;
import self.micromagic.util.annotation.Config;

/**
 * 应用管理服务.
 */
@Controller(AppManageService.BEAN_ID)
public class AppManageService {

	private static final Logger LOG = EmapTool.getLog();

	/**
	 * Earliest time in ms for the next clear-and-GC in showCache. After each run it is set to the
	 * current time plus 2100, so two calls 1 s apart trigger only one GC.
	 */
	private static long nextGC;

	/**
	 * Used both as the controller bean name and as the appId in sync entries.
	 */
	public static final String BEAN_ID = "appManageService";

	// 内部时间分割符
	private static final String TIME_SPLIT = "|";

	@Autowired
	private AppManager appManager;
	@Autowired
	private ContainerManager containerManager;

	/**
	 * When false, addClassLoadForCheckRelease records nothing and checkApps never logs the cache.
	 */
	@Config(name = "app.check.release", description = "是否需要检查应用已被释放")
	private static boolean checkRelease = true;

	/**
	 * Gates clearSpringCache; when false that method does nothing.
	 */
	@Config(name = "app.check.clearSpring", description = "是否需要清理spring的弱引用缓存")
	private static boolean clearSpring = true;

	static {
		// Runs once when the class loads, before any static method here reads checkRelease or
		// clearSpring.
		EmapTool.bindConfig();
	}

	/**
	 * A null loader is skipped. The stored value starts with the app name and TIME_SPLIT, for
	 * example "crm|" followed by the current datetime, which findAppInCache matches by prefix.
	 */
	static void addClassLoadForCheckRelease(ClassLoader cl, String appName) {
		if (checkRelease && cl != null) {
			StringBuilder buf = new StringBuilder();
			buf.append(appName).append(TIME_SPLIT);
			buf.append(FormatTool.getCurrentDatetimeString());
			Tool.addReleasedClassLoader(cl, buf.toString());
		}
	}

	/**
	 * 重新加载系统基础信息
	 * 	同步: cluster
	 * 		类型: $BASE
	 * 		appId: null
	 * 		method: reInit
	 */
	public void reloadEmapBase() {
		// The cluster sync entry is queued before the local re-init runs.
		if (EmapContext.isCluster()) {
			AppSyncTask.getInstance().addSyncInfo("$BASE", null, "reInit");
		}
		Tool.reInitEmapBase();
	}

	/**
	 * 重新加载应用管理器, 调用该方法则会释放应用的强引用, 强行启动GC
	 */
	public void reloadAppManager() {
		this.appManager.reload();

		// With apps null, showCache logs every recorded class loader.
		showCache(null, false);
	}

	/**
	 * 重新加载指定应用
	 */
	public void reloadApp(String apps) {
		// Passes reload=true, so the app is fully reloaded after the delay, and showFlag=false, so
		// nothing is logged.
		checkApps(apps, true, false, false);
	}

	/**
	 * 向当前容器中加入一个应用
	 * 	同步: cluster
	 * 		类型: ROOT
	 * 		appId: appManageService
	 * 		method: addApp
	 */
	public IEmapApp addApp(String appName) {
		IEmapApp result = this.appManager.addApp(appName);
		// Sync happens only when the local add returned an app.
		if (result != null && EmapContext.isCluster()) {
			AppSyncTask.getInstance().addSyncInfo("ROOT", AppManageService.BEAN_ID, "addApp", appName);
		}
		return result;
	}

	/**
	 * 保存指定只读数据源, 保存成功后会清空数据源内所有连接, 并重新加载数据源
	 * 	同步: cluster
	 * 		类型: ROOT
	 * 		appId: appManageService
	 * 		method: reloadReadOnlyDataSource
	 */
	public void saveReadOnlyDataSource(String readOnlyDataSource, Map<String, String> config) throws IOException {
		ReadOnlyDataSource.saveDataSource(readOnlyDataSource, config);
		// The cluster entry queued by reloadReadOnlyDataSource names only the reload, not the
		// saved config map.
		reloadReadOnlyDataSource();
	}

	/**
	 * 清空数据源内所有连接, 并重新加载数据源
	 * 	同步: cluster
	 * 		类型: ROOT
	 * 		appId: appManageService
	 * 		method: reloadReadOnlyDataSource
	 */
	public void reloadReadOnlyDataSource() {
		ReadOnlyDataSource.reInitDataSource();
		if (EmapContext.isCluster()) {
			AppSyncTask.getInstance().addSyncInfo("ROOT", AppManageService.BEAN_ID, "reloadReadOnlyDataSource");
		}
	}

	/**
	 * 清除字典缓存
	 */
	public void clearDictionaryCache(String appId, String dictionaryId) {
		this.clearDictionaryCache(appId, dictionaryId, null);
	}

	public void clearDictionaryCache(String appId, String dictionaryId, String nextTimeStr) {
		IEmapApp app = this.appManager.getApp(appId);
		// Does nothing if the app is unknown or invalid, or if it has no such dictionary.
		if (app != null && app.isValid()) {
			DictionaryContainer container = app.getAppContext().getDictionary(dictionaryId);
			if (container != null) {
				// 0 is the default, and a string that fails to parse is logged at debug level and
				// also leaves 0. For example, "abc" ends in an immediate clear().
				long nextTime = 0;
				if (!StringTool.isEmpty(nextTimeStr)) {
					try {
						nextTime = Long.parseLong(nextTimeStr);
					} catch (Exception e) {
						LOG.debug(nextTimeStr, e);
					}
				}
				this.clearDictionaryCache(container, nextTime);
			}
		}
	}

	/**
	 * @see DictionaryContainer#clear(long)
	 */
	public void clearDictionaryCache(DictionaryContainer container, long nextTime) {
		// The container is removed from the ContainerManager first. A nextTime in the future, such
		// as now plus 60000, gives clear(nextTime), while 0 or a past time gives clear().
		this.containerManager.removeContainer(container);
		if (System.currentTimeMillis() < nextTime) {
			container.clear(nextTime);
		} else {
			container.clear();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void clearSpringCache() {
		if (clearSpring) {
			try {
				// Empties two static Map caches by reflection: Property.annotationCache and
				// GenericTypeResolver.typeVariableCache. Any failure, such as a missing field, is
				// logged and not thrown.
				Field f = Property.class.getDeclaredField("annotationCache");
				f.setAccessible(true);
				Object c = f.get(null);
				((Map) c).clear();
				f = GenericTypeResolver.class.getDeclaredField("typeVariableCache");
				f.setAccessible(true);
				c = f.get(null);
				((Map) c).clear();
			} catch (Exception ex) {
				LOG.error("Error in clear spring cache.", ex);
			}
		}
	}

	/**
	 * 尝试重新加载指定应用.
	 */
	@RequestMapping(value = "/appManage.do")
	@ResponseBody
	public String manageApp(HttpServletRequest request) {
		// 判断用户权限配置
		if (!EmapContext.isManagerUser()) {
			// Callers who are not manager users get "fail" and nothing is done.
			return "fail";
		}

		TimeItem.markLongTime(AppData.getCurrentData());

		String type = request.getParameter("type");
		// A missing type, "reload" or "check" all queue apps, but only "reload" forces a reload;
		// the others queue checkAndReload. The parameter clear=1 sets clearClassLoader.
		if (type == null || "reload".equals(type) || "check".equals(type)) {
			String apps = request.getParameter("apps");
			this.checkApps(apps, "reload".equals(type), true, "1".equals(request.getParameter("clear")));
		} else if ("reInitBase".equals(type)) {
			this.reloadEmapBase();
		} else if ("reInit".equals(type)) {
			this.reloadAppManager();
		} else if ("add".equals(type)) {
			String apps = request.getParameter("apps");
			// Names are split on commas and added one by one. Any other type value does nothing
			// and still returns "ok:" plus the type, for example "ok:null" when type is absent.
			String[] names = StringTool.separateString(apps, ",", true);
			for (String name : names) {
				this.addApp(name);
			}
		}
		return "ok:" + String.valueOf(type);
	}

	private void checkApps(String apps, boolean reload, boolean showFlag, boolean clearClassLoader) {
		// A null apps queues nothing but can still log. Names with no matching app are skipped.
		if (apps != null) {
			String[] names = StringTool.separateString(apps, ",", true);
			for (String name : names) {
				IEmapApp app = this.appManager.getApp(name);
				if (app != null) {
					DelayReloadThread.addDelayApp(app, reload);
				}
			}
		}
		if (checkRelease && showFlag) {
			showCache(apps, clearClassLoader);
		}
	}

	@SuppressWarnings("unchecked")
	private static void showCache(String apps, boolean clearClassLoader) {
		if (System.currentTimeMillis() > nextGC) {
			clearSpringCache();
			System.gc();
			// The 2100 ms is counted from after the GC returns.
			long now = System.currentTimeMillis() + 2100;
			nextGC = now;
			while (nextGC != now) {
				nextGC = now;
			}
		}
		// Empty or "*" logs the whole released-loader map; otherwise only entries for the named
		// apps are logged.
		if (StringTool.isEmpty(apps) || "*".equals(apps)) {
			Map<ClassLoader, String> loaderCache = Tool.getReleasedClassLoaderMap();
			LOG.warn("size:" + loaderCache.size() + ", " + loaderCache);
		} else {
			List<String> list = findAppInCache(apps);
			LOG.warn("size:" + list.size() + ", " + list);
		}
	}

	private static List<String> findAppInCache(String apps) {
		List<String> result = new ArrayList<String>();
		String[] appArr = StringTool.separateString(apps, ",", true);
		Map<ClassLoader, String> loaderCache = Tool.getReleasedClassLoaderMap();
		for (int i = 0; i < appArr.length; i++) {
			// The separator is appended so that "crm" matches "crm|..." but not "crm2|...".
			String prefix = appArr[i].concat(TIME_SPLIT);
			for (Map.Entry<ClassLoader, String> e : loaderCache.entrySet()) {
				if (e.getValue().startsWith(prefix)) {
					result.add(e.toString());
				}
			}
		}
		return result;
	}

}
