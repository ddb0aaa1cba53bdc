/*
 * Discovers the applications under a configured root directory and turns each into a container:
 * the root, a system app with a priority, an ordinary app, or a plugin. It queues each container
 * on the shared init agent, switches the current app per thread, and tears everything down in a
 * fixed order. Spring calls afterPropertiesSet first, which publishes the singleton and collects
 * the listeners; initApps or reload then scans the root and fills appCache. Lookups block in
 * waitInit until that scan finishes. Every change to appCache, and every scan or teardown, happens
 * while holding the appCache monitor.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.common.ClassTool;
import com.solrifen.emap.base.common.FileTool;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.base.core.EmapInitThread;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.core.InitAgent;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.base.platform.PlatformEnv;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.mvc.CurrentThread;
import com.solrifen.emap.pedestal.app.AppSyncTask;
import com.solrifen.emap.pedestal.app.EmapAppStatus;
import com.solrifen.emap.pedestal.app.IAppCallback;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppListener;
import com.solrifen.emap.pedestal.app.impl.SysAppHelper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

import self.micromagic.dbvm.DataBaseLocker;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.FormatTool;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;
import self.micromagic.util.annotation.Config;

/**
 * Spring creates this bean; the static helpers reach it through getInstance, so calling them
 * before afterPropertiesSet has run throws IllegalStateException.
 */
@Component
public class AppManager implements InitializingBean, ISysConst {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	/**
	 * 每对APP进行一次查询的休眠等待时间
	 */
	public static final long WAIT_TIME = 37;

	/**
	 * 初始化任务的名称前缀
	 */
	public static final String INIT_NAME_PREFIX = "app:";

	/**
	 * 系统核心APP的名称
	 */
	public static final String ROOT_APP_NAME = "ROOT";

	/**
	 * 存放插件的目录名称
	 */
	public static final String PLUGINS_NAME = "PLUGINS";

	/**
	 * 应用标识文件的名称
	 */
	public static final String APP_FLAG_FILE = "EMAP_APP";

	/**
	 * 应用扩展名的分隔标识字符
	 */
	public static final char EXT_SPLIT_FLAG = '$';

	/**
	 * 存放应用运行配置信息的文件名称
	 */
	public static final String RUN_FLAG_FILE = "runconf.properties";

	/**
	 * 运行标识: 运行
	 */
	public static final String RUN_FLAG_RUNNABLE = "R";

	/**
	 * 运行标识: 延迟运行
	 */
	public static final String RUN_FLAG_DELAY = "D";

	/**
	 * 运行标识: 停止(不加载)
	 */
	public static final String RUN_FLAG_STOPPED = "S";

	/**
	 * 运行标识: 隐藏(即不是应用，只是个目录而已)
	 */
	public static final String RUN_FLAG_HIDDEN = "H";

	/**
	 * Shared zero-length result for getSubApps, so that method never returns null.
	 */
	final static IEmapApp[] EMPTY_APP_ARRAY = new IEmapApp[0];

	/**
	 * 应用所在的根目录配置
	 */
	@Config(name = "app.root", description = "emap的应用所在的根目录")
	private static String appRootDir;

	/**
	 * 系统应用的默认列表
	 */
	@Config(name = "app.sys.defaultList", description = "默认的emap系统应用列表")
	private static String sysDefaultList;
	/**
	 * 系统应用的列表
	 */
	@Config(name = "app.sys.list", description = "系统应用列表")
	private static String sysAppList;
	/**
	 * 需要延迟加载的应用列表
	 */
	@Config(name = "app.delay.list", description = "需要延迟加载的应用列表")
	private static String delayAppList;

	/**
	 * Set only once in afterPropertiesSet: the first AppManager bean wins, and a later bean never
	 * replaces it.
	 */
	private static AppManager instance;

	/**
	 * 系统的初始化消息
	 */
	private static String initMessage;

	/**
	 * initStarted and initialized drive waitInit, which blocks only while a scan has started and
	 * not finished; destroy0 resets both flags to false.
	 */
	private boolean initStarted;
	private boolean initialized;

	/**
	 * Filled once from every Spring bean of listener type; fireAction calls the listeners in this
	 * order.
	 */
	private final List<IEmapAppListener> appListeners = new ArrayList<IEmapAppListener>();

	/**
	 * Passed to every AppInitObj and to prepareSysContainer, so queued init tasks can reach the
	 * Spring context.
	 */
	@Autowired
	private WebApplicationContext spring;
	@Autowired
	private InitAgent initAgent;
	@Autowired
	private SysAppHelper sysAppHelper;

	/**
	 * Maps a name to each discovered app except the root, which lives in rootApp and is appended
	 * by getApps; writes happen under synchronized(appCache).
	 */
	private final Map<String, IEmapApp> appCache = new HashMap<String, IEmapApp>();

	/**
	 * 用于缓存系统应用的优先级的临时缓存
	 */
	private final Map<String, Integer> sysPriorityCache = new HashMap<String, Integer>();

	/**
	 * 应用的运行标识
	 */
	private final Map<String, String> runFlags = new HashMap<String, String>();
	/**
	 * 应用的默认运行标识
	 */
	private String defaultRunFlag = RUN_FLAG_RUNNABLE;

	/**
	 * 根应用
	 */
	private final RootContainer rootApp = new RootContainer(this);

	/**
	 * 保存当前线程下的执行应用
	 */
	private static ThreadLocal<IEmapApp> nowApp = new ThreadLocal<IEmapApp>();

	static {
		// Runs once at class load, before any method reads the @Config static fields below.
		EmapTool.bindConfig();
	}


	// public static准备就绪的方法 ==================BEGIN

	/**
	 * 通过指定的名称获取对应的应用, 并在该应用下调用相应的回调方法
	 */
	public static <T> T call(String appName, IAppCallback<T> callback) {
		// getApp waits for the scan and checks that the app is initialized; an unknown name fails
		// here rather than later with a null.
		IEmapApp app = getInstance().getApp(appName);
		if (app == null) {
			throw new IllegalArgumentException("#E2140600056 Not found app [" + appName + "].");
		}
		return call(app, true, callback);
	}

	/**
	 * 在指定的应用下调用相应的回调方法
	 */
	public static <T> T call(IEmapApp app, IAppCallback<T> callback) {
		return call(app, true, callback);
	}

	/**
	 * 在指定的应用下调用相应的回调方法
	 */
	public static <T> T call(IEmapApp app, boolean useDefaultRole, IAppCallback<T> callback) {
		if (app == null || callback == null) {
			throw new NullPointerException("#E2140600056 The param [app] or [callback] is null.");
		}

		// Compared by identity with the thread's current app; when it is already the current app,
		// the callback runs directly with no app or role switch.
		IEmapApp oldApp = currentExistsApp();
		boolean otherApp = app != oldApp;

		Thread tmpThread = Thread.currentThread();
		// The context class loader points at the target app's loader only for this call, and the
		// finally block restores the old loader even on failure.
		ClassLoader oldLoader = tmpThread.getContextClassLoader();
		tmpThread.setContextClassLoader(app.getClassLoader());
		try {
			if (otherApp) {
				return callOtherApp(oldApp, app, useDefaultRole, callback);
			}
			else {
				return callback.invoke();
			}
		}
		catch (Exception ex) {
			throw ExceptionWrapper.wrapException(ex);
		}
		finally {
			tmpThread.setContextClassLoader(oldLoader);
		}
	}

	/**
	 * 在另个应用下切换到使用指定的用户角色并调用相应的回调方法
	 */
	private static <T> T callOtherApp(IEmapApp oldApp, IEmapApp newApp,
			boolean useDefaultRole, IAppCallback<T> callback) {
		// Declared outside the try so the finally block can undo a role change.
		IUser user = null;
		String oldRole = null;
		boolean roleChanged = false;
		try {
			user = CurrentThread.getUser();
			// The thread-local app is switched before the role lookup, and the finally block
			// restores oldApp; a null oldApp clears the thread-local app again.
			setCurrentApp(newApp);
			// Admin users keep their role; only non-admin users get a per-app role.
			if (user != null && !user.isAdmin()) {
				oldRole = user.getRoleId();
				// Each app's role is stored on the user under its own key, e.g. app "crm" gives
				// "#e.AR/crm".
				String appRoleFlag = "#e.AR/".concat(newApp.getName());
				String nowRole = (String) user.getItem(appRoleFlag);
				boolean defaultRole = false;
				if (nowRole == null && useDefaultRole) {
					// 如果没有获取到应用对应的角色, 且使用默认的角色, 则获取缺省角色
					nowRole = PlatformEnv.getDefaultAppRole(newApp, user);
					defaultRole = true;
				}
				// The role changes only when it differs; objectEquals also covers a null old role,
				// so no pointless change-and-restore happens.
				if (nowRole != null && !Utility.objectEquals(oldRole, nowRole)) {
					roleChanged = true;
					user.changeRole(nowRole, false);
					if (defaultRole) {
						user.setItem(appRoleFlag, nowRole);
					}
				}
			}
			return callback.invoke();
		}
		catch (Exception ex) {
			throw ExceptionWrapper.wrapException(ex);
		}
		finally {
			if (roleChanged) {
				user.changeRole(oldRole, false);
			}
			setCurrentApp(oldApp);
		}
	}

	/**
	 * 返回单实例的应用管理器
	 */
	public static AppManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("#E2140600016 The app manager hasn't initialized in spring.");
		}
		return instance;
	}

	/**
	 * 获取emap工程所在的根目录, 若未配置根目录, 则返回null.
	 */
	public static File getAppRootDir() {
		// The configured value may contain dynamic property names, which are resolved on every
		// call, so a config change takes effect on the next lookup.
		String tmp = appRootDir;
		return tmp == null ? null : new File(EmapTool.getConfig().resolveDynamicPropnames(tmp));
	}

	// public static准备就绪的方法 ==================END

	public void initApps() {
		// Holds the same lock as addApp, getApps, reload and destroy, so a scan never overlaps
		// registration or teardown.
		synchronized (appCache) {
			initApps0();
		}
	}

	private void initApps0() {
		// Set before the scan so other threads in waitInit block until the finally block sets
		// initialized, even if the scan throws.
		this.initStarted = true;

		try {
			initMessage = null;
			File root = getAppRootDir();
			// With no usable root, only the root container is queued; registerApps is skipped and
			// appCache is left unchanged.
			if (root == null || !root.isDirectory()) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Not found app root [" + EmapTool.getConfig().resolveDynamicPropnames(appRootDir) + "].");
				}
				this.initApp(this.rootApp);
				return;
			}
			if (LOG.isInfoEnabled()) {
				LOG.info("The app root is [" + root + "].");
			}
			// Run flags are read from the ROOT directory first because getPubDirs and
			// prepareWaittingApp both look them up.
			File rootAppDir = new File(root, ROOT_APP_NAME);
			AppConfigReader.initRunFlag(this, rootAppDir,
					this.runFlags, delayAppList);
			// The pub_classes directory of every non-hidden app is handed to the root container as
			// an extra resource root.
			File[] pubDirs = this.getPubDirs(root);
			this.rootApp.setResRoot(rootAppDir, pubDirs);

			// The root is queued before the other apps are registered.
			this.initApp(this.rootApp);
			this.registerApps(root);
		}
		finally {
			this.initialized = true;
		}
	}

	/**
	 * Polls in 37 ms steps and ignores interrupts; it returns at once when no scan has started,
	 * such as after destroy0.
	 */
	private void waitInit() {
		while (!this.initialized && this.initStarted) {
			try {
				Thread.sleep(WAIT_TIME);
			}
			catch (InterruptedException ex) {
				// do nothing.
			}
		}
	}

	/**
	 * 注册目录下的所有应用
	 */
	private void registerApps(File root) {
		if (root == null || !root.isDirectory()) {
			return;
		}
		// Priorities must be ready before createApp reads sysPriorityCache to choose SysContainer
		// or AppContainer.
		this.prepareSysAppPriority(root);
		this.appCache.clear();
		List<AppInitObj> objs = this.prepareWaittingApps(root.listFiles());
		this.initAgent.addInitObjs(objs);
		// The agent receives this object rather than a string; its toString builds the summary and
		// also queues delayed apps.
		this.initAgent.setIinitializedMessage(new InitializedMessage(this));
	}

	/**
	 * 准备系统应用优先级
	 */
	private void prepareSysAppPriority(File root) {
		// Names are gathered in order: the default list, then the app.sys.list entries passed
		// through checkSysAppConfig, then the flag-file check over the root.
		List<String> sysAppNames = new LinkedList<String>();
		String tmp = sysDefaultList;
		String[] arr = StringTool.separateString(tmp, ",", true);
		if (arr != null) {
			sysAppNames.addAll(Arrays.asList(arr));
		}
		tmp = sysAppList;
		arr = StringTool.separateString(tmp, ",", true);
		if (arr != null) {
			for (String one : arr) {
				AppConfigReader.checkSysAppConfig(one, sysAppNames);
			}
		}

		AppConfigReader.checkSysAppFlagFile(root, sysAppNames, this);

		this.sysPriorityCache.clear();
		// The priority is the 1-based position of a name's first occurrence, and duplicates keep
		// that first number; "A,B,A,C" gives A=1, B=2, C=3.
		int index = 1;
		for (String name : sysAppNames) {
			if (!this.sysPriorityCache.containsKey(name)) {
				this.sysPriorityCache.put(name, index++);
			}
		}
	}

	/**
	 * 获取系统中的所有应用(包括PLUGINS应用)
	 */
	private List<AppInitObj> prepareWaittingApps(File[] dirs) {
		List<AppInitObj> result = new LinkedList<AppInitObj>();
		// PLUGINS is held back so every top-level app is cached first; only plugins are checked
		// for name clashes, while a top-level duplicate simply overwrites the cache entry.
		File plugins = null;
		for (File dir : dirs) {
			if (PLUGINS_NAME.equals(dir.getName()) && dir.isDirectory()) {
				plugins = dir;
				continue;
			}
			this.prepareWaittingApp(dir, false, result);
		}
		if (plugins != null) {
			for (File dir : plugins.listFiles()) {
				this.prepareWaittingApp(dir, true, result);
			}
		}

		return result;
	}

	/**
	 * 准备待初始化的应用
	 *
	 * @param checkExists
	 *            是否需要判断是否存在相同名称的应用, 若存在相同名称的应用, 则忽略.
	 * @param initApps
	 *            保存带初始化信息的列表
	 */
	private void prepareWaittingApp(File appDir, boolean checkExists,
			List<AppInitObj> initApps) {
		AbstractContainer app = null;
		// Hidden directories never get a container, so they are neither cached nor queued.
		String runFlag = getAppRunFlag(appDir.getName());
		if (runFlag != RUN_FLAG_HIDDEN) {
			app = this.createApp(appDir, true);
		}
		if (app != null) {
			String name = app.getName();
			boolean canInit = true;
			// A plugin whose name clashes with an existing app is logged and skipped: it is not
			// cached and not initialized.
			if (checkExists && this.appCache.containsKey(name)) {
				LOG.error("#E2140600019 The plugin [" + appDir + "] is same as exists app, so ignore it.");
				canInit = false;
			}
			else {
				this.appCache.put(name, app);
			}
			// Only runnable apps are queued here; delayed apps stay cached, and
			// InitializedMessage.toString later queues those whose status is DESTROYED.
			if (canInit && runFlag == RUN_FLAG_RUNNABLE) {
				app.changeToWaiting();
				// In test mode the app is marked waiting but not queued; initAppImmediately runs
				// it on demand.
				if (!EmapEngine.isTestMode()) {
					if (app instanceof SysContainer) {
						AppConfigReader.prepareSysContainer((SysContainer) app, name, spring, initApps);
					}
					else {
						initApps.add(new AppInitObj(name, app, spring));
					}
				}
			}
		}
	}

	/**
	 * 创建应用对象
	 *
	 * @param appDir
	 *            应用的目录位置
	 * @return 返回创建后的应用对象
	 */
	private AbstractContainer createApp(File appDir, boolean checkSys) {
		// A directory that is not an app gives null, which every caller checks for.
		if (!AppConfigReader.isAppDir(appDir)) {
			return null;
		}
		String name = appDir.getName().intern();
		// A name found in sysPriorityCache becomes a SysContainer with that priority; with
		// checkSys false the result is always a plain AppContainer.
		Integer priority = checkSys ? sysPriorityCache.get(name) : null;
		AppContainer app;
		if (priority == null) {
			app = new AppContainer(this, rootApp, appDir, name);
		}
		else {
			app = new SysContainer(this, rootApp, appDir, name, priority.intValue());
		}
		return app;
	}

	/**
	 * 立即进行初始化
	 */
	boolean initAppImmediately(IEmapApp app) {
		// In test mode the init runs on the calling thread under the app's cache lock, only if the
		// app is still WAITING, and the method always returns true.
		if (EmapEngine.isTestMode()) {
			synchronized (app.getCache()) {
				if (app.getStatus() == EmapAppStatus.WAITING) {
					AppInitObj obj = new AppInitObj(app.getName(),
							(AbstractContainer) app, this.spring);
					EmapInitThread init = new EmapInitThread(this.initAgent, obj);
					init.run();
				}
			}
			return true;
		}
		else {
			// Otherwise it asks the agent to move the task named "app:<name>" to the front and
			// returns the agent's answer.
			String tmpId = INIT_NAME_PREFIX.concat(app.getName());
			return this.initAgent.topInitPriority(tmpId, AppInitObj.class);
		}
	}

	/**
	 * 初始化指定的应用
	 */
	void initApp(AbstractContainer app) {
		// The app is queued only when changeToWaiting returns true.
		if (app.changeToWaiting()) {
			this.initAgent.addInitObj(new AppInitObj(app.getName(), app, this.spring));
		}
	}

	/**
	 * 动态加载应用
	 *
	 * @param name
	 *            要加载的应用名称
	 * @return 若应用已存在, 则返回已存在的应用. 否则, 动态创建并进行加载.
	 */
	IEmapApp addApp(String name) {
		IEmapApp app = null;
		AbstractContainer appContainer = null;
		// Lookup and creation happen under the lock; queuing happens after the lock is released.
		synchronized (this.appCache) {
			app = this.appCache.get(name);
			if (app == null) {
				File root = getAppRootDir();
				if (root != null) {
					appContainer = this.createApp(new File(root, name), true);
					// A system app makes this call throw before anything is cached; any other new
					// container is put into appCache, and a null one is ignored.
					this.checkSysApp(appContainer);
				}
			}
		}
		if (appContainer != null) {
			String flag = this.getAppRunFlag(name);
			// Unlike the startup scan, a dynamically added app is queued for both runnable and
			// delay flags.
			if (flag == RUN_FLAG_RUNNABLE || flag == RUN_FLAG_DELAY) {
				appContainer.changeToWaiting();
				this.initAgent.addInitObj(new AppInitObj(name, appContainer, this.spring));
			}
			app = appContainer;
		}
		if (app != null) {
			// Runs for both an existing app and a new one, so the caller gets the outcome of
			// checkInitialized.
			app.checkInitialized();
		}
		return app;
	}

	private void checkSysApp(AbstractContainer app) {
		if (app instanceof SysContainer) {
			throw new EternaException("Your added app [" +
					app.getName() + "] is sys app, please use [reInit].");
		}
		if (app != null) {
			this.appCache.put(app.getName(), app);
		}
	}

	/**
	 * 获取应用的运行标识
	 */
	public String getAppRunFlag(String name) {
		// Names with no entry of their own fall back to defaultRunFlag, which setDefaultRunFlag
		// can replace.
		String r = this.runFlags.get(name);
		return r == null ? this.defaultRunFlag : r;
	}

	void setDefaultRunFlag(String flag) {
		this.defaultRunFlag = flag;
	}

	/**
	 * 通过类加载器进行反向查找
	 *
	 * @param loader
	 *            当前应用的类加载器
	 * @return 类加载器对应的应用对象, 若对应的应用不存在, 则返回null.
	 */
	public IEmapApp findApp(ClassLoader loader) {
		// Exact loader match first; getApps waits for the scan and lists the root last.
		for (IEmapApp app : getApps()) {
			if (app.getClassLoader() == loader) {
				return app;
			}
		}
		// When no app owns the loader, the root is returned only if ClassTool.isParentLoader
		// relates the root's loader to the given one; otherwise the result is null.
		boolean rootOrParent = ClassTool.isParentLoader(this.rootApp.getClassLoader(), loader, true);
		return rootOrParent ? this.rootApp : null;
	}

	/**
	 * 获取指定应用的子应用列表
	 *
	 * @return 应用的子应用列表，若不存在子应用，则返回长度为0的数组，不可能返回null
	 */
	public IEmapApp[] getSubApps(IEmapApp parent) {
		return parent instanceof AppContainer ? ((AppContainer) parent).getSubs() : EMPTY_APP_ARRAY;
	}

	/**
	 * 获取指定名称的应用对象
	 */
	public IEmapApp getApp(String name) {
		return this.getApp(name, true);
	}

	/**
	 * 获取指定名称的应用对象
	 *
	 * @param name
	 *            应用的名称
	 * @param needCheck
	 *            若为true, 则需要等待应用初始化完成后才返回
	 * @return 指定名称的应用对象
	 */
	IEmapApp getApp(String name, boolean needCheck) {
		// ROOT never comes from the cache; other names are read once without the lock and read
		// again under it when missing.
		this.waitInit();
		IEmapApp result;
		if (ROOT_APP_NAME.equals(name)) {
			result = this.getRootApp(true);
		} else {
			result = this.appCache.get(name);
			if (result == null && name != null) {
				synchronized (this.appCache) {
					result = this.appCache.get(name);
				}
			}
			if (result != null && needCheck) {
				result.checkInitialized();
			}
		}
		return result;
	}

	/**
	 * 判断指定的应用是否已经存在
	 */
	public boolean isAppExists(String name) {
		// needCheck is false, so this waits for the scan but not for the named app's own
		// initialization.
		return this.getApp(name, false) != null;
	}

	/**
	 * 获取系统中存在的所有应用对象
	 */
	public IEmapApp[] getApps() {
		// Test mode skips the check, since apps there are initialized on demand instead of by the
		// agent.
		boolean needCheck = !EmapEngine.isTestMode();
		return this.getApps(needCheck);
	}

	/**
	 * 获取系统中存在的所有应用对象
	 *
	 * @param needCheck
	 *            若为true, 则需要等待应用初始化完成后才返回
	 */
	IEmapApp[] getApps(boolean needCheck) {
		this.waitInit();
		IEmapApp[] arr;
		synchronized (this.appCache) {
			// One slot more than the cache holds; toArray fills the front, and the last slot
			// receives the root, e.g. 3 cached apps give length 4 with the root at index 3.
			arr = new IEmapApp[this.appCache.size() + 1];
			this.appCache.values().toArray(arr);
		}
		if (needCheck) {
			for (int i = 0; i < arr.length - 1; i++) {
				arr[i].checkInitialized();
			}
		}
		arr[arr.length - 1] = this.getRootApp(needCheck);
		return arr;
	}

	SysAppHelper getSysAppHelper() {
		return sysAppHelper;
	}

	/**
	 * 重新进行加载
	 */
	void reload() {
		// Teardown and rescan run under one lock, so no lookup sees a half-built cache in between.
		synchronized (this.appCache) {
			this.destroy0(true);
			this.initApps0();
		}
		// In a cluster it also records a "reInit" entry for ROOT with AppSyncTask.
		if (EmapContext.isCluster()) {
			AppSyncTask.getInstance().addSyncInfo(ROOT_APP_NAME, null, "reInit");
		}
	}

	/**
	 * 供系统应用调用, 销毁指定的非系统应用
	 *
	 * @param app
	 *            待销毁的应用
	 * @return 返回true，则表示销毁完毕
	 */
	public static boolean destroyApp(IEmapApp app) {
		boolean result = false;
		IEmapApp nowApp = AppManager.currentApp();
		// Allowed only for a non-system container, only while a system app is current, and only
		// when the immediate caller's class was loaded by that system app's loader.
		if (checkAppForDestroy(app)
				&& nowApp instanceof SysContainer
				&& EmapTool.getCallerClass().getClassLoader() == nowApp.getClassLoader()) {
			result = ((AbstractContainer) app).destroy();
		}
		return result;
	}

	private static boolean checkAppForDestroy(IEmapApp app) {
		return app instanceof AbstractContainer && !(app instanceof SysContainer);
	}

	/**
	 * 销毁系统中的所有加载内容
	 */
	public void destroy() {
		synchronized (this.appCache) {
			this.destroy0(false);
		}
	}

	private void destroy0(boolean reload) {

		// Pending app init tasks are dropped and the flags reset, so waitInit no longer blocks
		// during teardown.
		this.initAgent.clearInitObjByType(AppInitObj.class);
		this.initStarted = false;
		this.initialized = false;

		List<DestroyWaitingObj> left = new LinkedList<DestroyWaitingObj>();
		List<SysContainer> sysList = new LinkedList<SysContainer>();
		Map<IEmapApp, SysContainer> sysParents = new IdentityHashMap<IEmapApp, SysContainer>();
		// Passing false skips the per-app init check so teardown does not wait on apps.
		IEmapApp[] appArray = this.getApps(false);
		this.filterSysApp(appArray, sysList, sysParents);

		// First pass: ordinary apps are destroyed, except those that are the parent of a system
		// app, which shutdownSysApp handles later.
		for (IEmapApp app : appArray) {
			if (app == rootApp) {
				continue;
			}
			if (app instanceof AbstractContainer) {
				if (app instanceof SysContainer) {
					continue;
				}
				if (sysParents.containsKey(app)) {
					continue;
				}
				AbstractContainer tmp = (AbstractContainer) app;
				// A destroy that reports unfinished is wrapped and handed to the agent, then
				// polled until done before any system app shuts down.
				if (!tmp.destroy()) {
					left.add(new DestroyWaitingObj(tmp));
				}
			}
		}
		if (left.size() > 0) {
			this.initAgent.addInitObjs(left);
			waitingLeft(left);
		}

		// System apps shut down in descending priority number, so the first listed system app goes
		// last and the root goes after all of them.
		for (SysContainer sys : sysList) {
			shutdownSysApp(sys, sysParents);
		}

		this.rootApp.shutdown();
	}

	/**
	 * Removes finished entries on each pass and sleeps 37 ms between passes until the list is
	 * empty; interrupts are ignored.
	 */
	private static void waitingLeft(List<DestroyWaitingObj> left) {
		int count = left.size();
		for (;;) {
			Iterator<DestroyWaitingObj> itr = left.iterator();
			for (int i = 0; i < count; i++) {
				if (itr.next().isFinished()) {
					itr.remove();
				}
			}
			count = left.size();
			if (count == 0) {
				break;
			}
			try {
				Thread.sleep(WAIT_TIME);
			}
			catch (InterruptedException ex) {
				// do nothing.
			}
		}
	}

	/**
	 * After the app shuts down, each parent that mapped to it is removed and then shut down
	 * recursively or destroyed.
	 */
	private static void shutdownSysApp(SysContainer sys,
			Map<IEmapApp, SysContainer> sysParents) {
		sys.shutdown();
		if (!sysParents.isEmpty()) {
			// The entries are copied first because the recursion removes entries from the map
			// during the loop.
			Object[] arr = sysParents.entrySet().toArray(new Object[sysParents.size()]);
			for (Object one : arr) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) one;
				if (e.getValue() == sys) {
					IEmapApp tmpApp = (IEmapApp) e.getKey();
					sysParents.remove(tmpApp);
					if (tmpApp instanceof SysContainer) {
						shutdownSysApp((SysContainer) tmpApp, sysParents);
					}
					else if (tmpApp instanceof AbstractContainer) {
						((AbstractContainer) tmpApp).destroy();
					}
				}
			}
		}
	}

	private void filterSysApp(IEmapApp[] apps, List<SysContainer> sysList,
			Map<IEmapApp, SysContainer> sysParents) {
		// Builds sysList sorted by descending priority and maps each non-root parent to the child
		// system app with the lowest priority number.
		for (IEmapApp app : apps) {
			if (app == rootApp) {
				continue;
			}
			if (app instanceof SysContainer) {
				SysContainer sysApp = (SysContainer) app;
				int priority = sysApp.getPriority();
				ListIterator<SysContainer> litr = sysList.listIterator();
				while (litr.hasNext()) {
					// The new app is inserted before the first entry with a smaller priority; for
					// priorities 1, 3, 2 the list becomes [3, 2, 1].
					if (priority > litr.next().getPriority()) {
						litr.previous();
						litr.add(sysApp);
						break;
					}
				}
				// After an insert the cursor still has the element just passed, so appending
				// happens only when the loop ran off the end.
				if (!litr.hasNext()) {
					sysList.add(sysApp);
				}
				IEmapApp tmpApp = sysApp.getParent();
				if (tmpApp != rootApp && tmpApp != null) {
					SysContainer old = sysParents.get(tmpApp);
					if (old == null) {
						sysParents.put(tmpApp, sysApp);
					}
					else if (priority < old.getPriority()) {
						sysParents.put(tmpApp, sysApp);
					}
					tmpApp = tmpApp.getParent();
				}
			}
		}
		// A system app that is itself a parent is taken out of sysList; it shuts down when its
		// mapped child does.
		Iterator<SysContainer> itr = sysList.iterator();
		while (itr.hasNext()) {
			if (sysParents.containsKey(itr.next())) {
				itr.remove();
			}
		}
	}

	/**
	 * 返回根应用的对象
	 */
	public IEmapApp getRootApp(boolean needCheck) {
		if (needCheck) {
			this.rootApp.checkInitialized();
		}
		return this.rootApp;
	}

	/**
	 * 返回根应用的对象
	 */
	public static IEmapApp getRootApp() {
		return getInstance().getRootApp(true);
	}

	/**
	 * 判断是否为基类应用
	 */
	public static boolean isSuperApp(IEmapApp base, IEmapApp check) {
		// True only when check is a strict ancestor of base; with C→B→A, isSuperApp(C, A) is true
		// and isSuperApp(C, C) is false.
		if (base == null || check == null) {
			return false;
		}
		IEmapApp p = base.getParent();
		while (p != null) {
			if (p == check) {
				return true;
			}
			p = p.getParent();
		}
		return false;
	}

	/**
	 * 返回当前执行的应用对象, 若应用不存在, 则返回根应用.
	 */
	public static IEmapApp currentApp() {
		// Falls back to the root without a check; it returns null only before the singleton is
		// set.
		IEmapApp app = nowApp.get();
		if (app == null && instance != null) {
			app = getInstance().getRootApp(false);
		}
		return app;
	}

	/**
	 * 根据AppData的信息获取对应应用, 若应用不存在, 则返回根应用.
	 */
	public static IEmapApp currentApp(AppData appData) {
		// Reads the CURRENT_APP slot of the AppData cache array; an empty slot means the root.
		IEmapApp app = (IEmapApp) appData.caches[CURRENT_APP];
		return app == null ? getInstance().getRootApp(false) : app;
	}

	/**
	 * 设置当前执行的应用
	 */
	static void setCurrentApp(IEmapApp app) {
		nowApp.set(app);
	}

	/**
	 * 获取当前执行的应用, 若不存在, 则返回null.
	 */
	static IEmapApp currentExistsApp() {
		return nowApp.get();
	}

	/**
	 * 触发应用的指定动作
	 */
	void fireAction(IEmapApp app, IEmapAppListener.Type type) {
		// Works like call but without any role change; the switch happens only when the app is not
		// already current.
		IEmapApp oldApp = currentExistsApp();
		boolean otherApp = app != oldApp;
		ClassLoader oldLoader = null;
		if (otherApp) {
			oldLoader = Thread.currentThread().getContextClassLoader();
		}
		try {
			if (otherApp) {
				Thread.currentThread().setContextClassLoader(app.getClassLoader());
				setCurrentApp(app);
			}
			// Any exception stops the loop, so later listeners are skipped for this action.
			for (IEmapAppListener l : appListeners) {
				l.action(app, type);
			}
		}
		catch (Exception ex) {
			// Only an EternaException during AFTER_INITIALIZED reaches the caller; every other
			// failure is logged and swallowed.
			if (checkNeedThrow(type, ex)) {
				throw (RuntimeException) ex;
			}
			String msg = "{-ACTION_FAIL-} When fire app [" + app.getName()
					+ "]\' action [" + type + "].";
			LOG.error(msg, ex);
		}
		finally {
			if (otherApp) {
				setCurrentApp(oldApp);
				Thread.currentThread().setContextClassLoader(oldLoader);
			}
		}
	}

	/**
	 * 检测当前指定的触发类型是否要抛出异常
	 */
	private boolean checkNeedThrow(IEmapAppListener.Type type, Throwable err) {
		return type == IEmapAppListener.Type.AFTER_INITIALIZED
				&& err instanceof EternaException;
	}

	/**
	 * 获取emap工程下的所有公共目录
	 */
	private File[] getPubDirs(File appRoot) {
		List<File> result = new ArrayList<File>();
		// Hidden directories and directories that are not apps contribute nothing; only existing
		// pub_classes directories are returned, in listFiles order.
		for (File dir : appRoot.listFiles()) {
			if (AppConfigReader.isAppDir(dir) && getAppRunFlag(dir.getName()) != RUN_FLAG_HIDDEN) {
				File pubDir = new File(dir, "pub_classes");
				if (pubDir.isDirectory()) {
					result.add(pubDir);
				}
			}
		}
		int size = result.size();
		return size == 0 ? FileTool.EMPTY_FILE_ARRAY : result.toArray(new File[size]);
	}

	public void afterPropertiesSet() {
		// The monitor lock keeps two beans from both claiming the singleton; the first one wins.
		synchronized (AppManager.class) {
			if (instance == null) {
				instance = this;
			}
		}

		String[] names = this.spring.getBeanNamesForType(IEmapAppListener.class);
		for (String name : names) {
			this.appListeners.add((IEmapAppListener) this.spring.getBean(name));
		}
	}

	/**
	 * 检查应用的扩展名称, 返回除去扩展名称的实际应用名称
	 */
	public static String checkAppExtName(String name) {
		if (name == null) {
			throw new NullPointerException("The name is null.");
		}
		String result = name;
		// Strips a two-character suffix whose first character is '$': "crm$2" gives "crm", while
		// "crm$12" and "a$" stay unchanged.
		if (name.length() > 2 && name.charAt(name.length() - 2) == EXT_SPLIT_FLAG) {
			result = name.substring(0, name.length() - 2);
		}
		return result;
	}

	/**
	 * 返回系统初始化消息
	 */
	public static String getInitMessage() {
		return initMessage;
	}

	/**
	 * The summary is computed lazily; each toString recounts the apps, queues delayed apps and
	 * stores the result in initMessage.
	 */
	static class InitializedMessage {

		private final AppManager manager;

		public InitializedMessage(AppManager manager) {
			this.manager = manager;
		}

		@Override
		public String toString() {
			StringAppender buf = StringTool.createStringAppender(128);
			// The +1 counts the root, and runningAppCount likewise starts at 1 for the root
			// without checking its status.
			int totalApp = manager.appCache.size() + 1;
			buf.append("total-app: ").append(totalApp).append(", ");

			StringAppender invalidList = StringTool.createStringAppender(32);
			int invalidAppCount = 0;
			int runningAppCount = 1;
			List<IEmapApp> delayList = new ArrayList<IEmapApp>();

			// Delayed apps are collected under the lock and queued after it is released.
			synchronized (this.manager.appCache) {
				for (IEmapApp app : this.manager.appCache.values()) {
					EmapAppStatus status = app.getStatus();
					if (status == EmapAppStatus.INVALID) {
						if (invalidAppCount > 0) {
							invalidList.append(", ");
						}
						invalidList.append(app.getName());
						invalidAppCount++;
					}
					else if (status == EmapAppStatus.VALID) {
						runningAppCount++;
					}
					else if (status == EmapAppStatus.DESTROYED) {
						String flag = manager.getAppRunFlag(app.getName());
						if (flag == RUN_FLAG_DELAY) {
							delayList.add(app);
						}
					}
				}
			}

			for (IEmapApp app : delayList) {
				this.manager.initApp((AbstractContainer) app);
			}

			buf.append("running-app: ").append(runningAppCount);
			buf.append(", invalid-app: ").append(invalidAppCount);

			if (invalidAppCount > 0) {
				buf.append(", invalid-list: (").append(invalidList.toString()).append(')');
			}

			buf.append('.').appendln();

			this.appendSysInfo(buf);

			String msg = buf.toString();
			initMessage = msg;
			return msg;
		}

		private void appendSysInfo(StringAppender buf) {
			buf.append("base-version: ").append(EmapContext.getVersion());
			buf.append(", file-version: ").append(this.getFileVersion());
			buf.append(", core-version: ").append(EmapContext.getCoreVersion());
			buf.append(", debug: ").append(EmapContext.isDebug());
			buf.append(", cluster: ").append(EmapContext.isCluster());
			buf.append(", runtime-name: ").append(DataBaseLocker.getRuntimeName()).append('.');

			// If the database query fails, dbTime stays 0, so time-valid reports false.
			DaoService daoService = new DaoService();
			long dbTime = 0;
			try {
				dbTime = daoService.getDataBaseTime(DaoService.getDefaultDataSourceId());
			}
			catch (Exception ex) {
				LOG.debug("ignore", ex);
			}
			long nowTime = System.currentTimeMillis();
			// The clocks must agree within 2000 ms; for example, 1500 ms apart is valid and 2500
			// ms apart is not.
			boolean timeValid = Math.abs(dbTime - nowTime) < 2000;
			buf.appendln()
					.append("system-time: ").append(FormatTool.formatFullDate(new Long(nowTime)))
					.append(", database-time: ").append(FormatTool.formatFullDate(new Long(dbTime)))
					.append(", time-valid: ").append(timeValid).append('.');
		}

		private String getFileVersion() {
			URL res = manager.getClass().getResource("AppManager.class");
			String version = "UNKNOW";
			if (res != null) {
				String urlText = res.toString();
				// Only a jar URL containing "!/" yields a version; the text between the last '-'
				// and the last '.' of the jar path is taken, e.g. ".../base-core-1.2.3.jar!/..."
				// gives "1.2.3".
				int index = urlText.indexOf("!/");
				if (index != -1) {
					urlText  = urlText.substring(0, index);
					int end = urlText.lastIndexOf('.');
					int begin = urlText.lastIndexOf('-');
					if (begin != -1 && end != -1) {
						version = urlText.substring(begin + 1, end);
					}
				}
			}
			return version;
		}

	}

}
