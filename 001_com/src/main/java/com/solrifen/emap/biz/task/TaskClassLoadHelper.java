/*
 * Quartz class-load helper that generates job classes on demand. Names starting with "emap.task."
 * encode an app name, a method name and an escaped Spring bean name. loadClass parses such a name
 * and createClass builds an EmapJob subclass that calls that bean method. When the app is missing
 * or class creation fails, a placeholder job is generated instead; when it fires, it removes its
 * own task. Generated classes are cached by name through weak references, all access to classCache
 * is guarded by its lock, and other names go to this class's own loader.
 */
package com.solrifen.emap.biz.task;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.spi.ClassLoadHelper;
import org.slf4j.Logger;

import self.micromagic.cg.ClassGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

/**
 * Emap定时任务的类加载器.
 */
public class TaskClassLoadHelper implements ClassLoadHelper {
	private static final Logger LOG = EmapTool.createSlf4jLogger();

	private static final String PKG_PREFIX = "emap.task.";
	private static final String APP_SPLIT = ".APP_SPLIT.";
	private static final SpringNameCoder CODER = new SpringNameCoder();

	/**
	 * Parent for generated placeholder loaders, and the target of every non-task class and
	 * resource lookup.
	 */
	private static ClassLoader loader = TaskClassLoadHelper.class.getClassLoader();
	private static Map<String, Reference<Class<?>>> classCache = new HashMap<String, Reference<Class<?>>>();

	public void initialize() {
	}

	public Class<?> loadClass(String name) throws ClassNotFoundException {
		if (name.startsWith(PKG_PREFIX)) {
			Class<?> tmp = getCachedClassWithLock(name, null);
			if (tmp == null) {
				// The first ".APP_SPLIT." ends the app name. A missing marker is rejected with an
				// EternaException, not a ClassNotFoundException.
				int appEnd = name.indexOf(APP_SPLIT);
				if (appEnd == -1) {
					throw new EternaException("#E2140600056 Error job class name [" + name + "].");
				}
				String appName = name.substring(PKG_PREFIX.length(), appEnd);
				String tmpName = name.substring(appEnd + APP_SPLIT.length());
				// The method runs up to the first dot after the marker, and the rest is the
				// encoded bean name. For example, "emap.task.app1.APP_SPLIT.task1.sampleTask"
				// gives app "app1", method "task1" and bean "sampleTask".
				int index = tmpName.indexOf('.');
				String springName = CODER.decodeString(tmpName.substring(index + 1));
				tmp = createClass(springName, tmpName.substring(0, index), appName);
			}
			return tmp;
		}
		return loader.loadClass(name);
	}

	/**
	 * 获取task任务的基础Class类型.
	 */
	static Class getTaskClass(Class<?> c) {
		// 使用CGlib的代理类时, 需要查找父类
		boolean enhancerBySpring = c.getSimpleName().indexOf("$$EnhancerBySpring") != -1;
		// CGLIB proxies are subclasses of the bean class, so the superclass gives the declared
		// type for the generated base field.
		return enhancerBySpring ? c.getSuperclass() : c;
	}

	/**
	 * 获取对应名称的在缓存中的类型, 如果不存在返回null.
	 */
	private static <T> Class<T> getCachedClass(String name, IEmapApp app) {
		Reference<Class<T>> ref = (Reference<Class<T>>) (Reference) classCache.get(name);
		if (ref == null) {
			return null;
		}
		Class<T> c = ref.get();
		// An entry whose class was collected, or that came from a loader other than the app's
		// current one, is dropped. A null app skips the loader check.
		if (c == null || (app != null && c.getClassLoader() != app.getClassLoader())) {
			classCache.remove(name);
			c = null;
		}
		return c;
	}

	/**
	 * 从缓存中获取类型.
	 */
	private static <T> Class<T> getCachedClassWithLock(String name, IEmapApp app) {
		synchronized (classCache) {
			return getCachedClass(name, app);
		}
	}

	/**
	 * 通过工厂bean及方法创建Job任务.
	 */
	static <T> Class<T> createClass(String springName, String method, String appName) {
		String cName = makeClassName(springName, method, appName);
		IEmapApp app = AppManager.getInstance().getApp(appName);
		// The group "app/springName" identifies the scheduled task that the placeholder removes.
		String groupName = appName.concat("/".concat(springName));
		if (app == null) {
			// No such app: a placeholder in its own EmptyTaskClassLoader removes the task when it
			// fires.
			ITaskRemoveHelper helper = makeTaskRemoveHelper(groupName, method, " not found app [" + appName + "]");
			return createEmptyClass(cName, helper);
		}
		Class<T> tmp = getCachedClassWithLock(cName, app);
		if (tmp != null) {
			return tmp;
		}

		try {
			Object base = app.getSpring().getBean(springName);
			tmp = createClass(springName, base, method, app);
		} catch (Exception ex) {
			ITaskRemoveHelper helper = makeTaskRemoveHelper(groupName, method, " class create failed");
			// On failure, the placeholder is created in the app's loader and the error is logged
			// instead of thrown.
			tmp = createEmptyClass(cName, helper, app);
			String msg = "Create task [" + springName + "/" + method + "] class failed.";
			LOG.error(msg, ex);
		}
		return tmp;
	}

	/**
	 * 通过任务项创建Job任务.
	 */
	static <T> Class<T> createClass(String springName, Object base, String method, IEmapApp app) {
		// The cache is checked again under the lock, so concurrent callers get the same class
		// instead of generating a duplicate.
		synchronized (classCache) {
			String cName = makeClassName(springName, method, app.getName());
			Class<T> tmp = getCachedClass(cName, app);
			if (tmp != null) {
				return tmp;
			}

			String typeName = ClassGenerator.getClassName(getTaskClass(base.getClass()));
			ClassGenerator cg = new ClassGenerator();
			// Defining the class in the app's loader lets it see the bean's type, and it is also
			// what EmapJob compares to detect stale jobs.
			cg.setClassLoader(app.getClassLoader());
			cg.setClassName(cName);
			cg.setSuperClass(EmapJob.class);
			cg.importPackage(ClassGenerator.getPackageString(IEmapApp.class));
			cg.addField("public static " + typeName + " base;");
			cg.addField("public static IEmapApp app;");
			// runTask calls the named no-argument method on the bean held in the static base
			// field.
			cg.addMethod("protected void runTask() throws Exception {base." + method + "();}");
			cg.addMethod("protected IEmapApp getJobApp() {return app;}");
			Class<T> tmpClass = (Class<T>) cg.createClass();
			try {
				// The static fields are set right after generation and before caching, so a cached
				// class always has base and app assigned.
				tmpClass.getField("base").set(null, base);
				tmpClass.getField("app").set(null, app);
			} catch (Exception ex) {
				LOG.error("Error in set base or app.", ex);
				throw ExceptionWrapper.wrapException(ex);
			}
			tmp = tmpClass;
			// A weak reference lets the cached class be collected along with its loader.
			classCache.put(cName, new WeakReference<Class<?>>(tmp));
			return tmp;
		}
	}

	/**
	 * 创建一个没有执行任何操作的任务.
	 */
	private static <T> Class<T> createEmptyClass(String cName, ITaskRemoveHelper removeHelper) {
		return createEmptyClass(cName, removeHelper, null);
	}

	/**
	 * 创建一个没有执行任何操作的任务.
	 */
	private static <T> Class<T> createEmptyClass(String cName, ITaskRemoveHelper removeHelper, IEmapApp app) {
		synchronized (classCache) {
			Class<T> tmp = getCachedClass(cName, app);
			if (tmp != null) {
				return tmp;
			}

			ClassGenerator cg = new ClassGenerator();
			cg.setClassLoader(app == null ? new EmptyTaskClassLoader(loader) : app.getClassLoader());
			cg.setClassName(cName);
			cg.addInterface(Job.class);
			cg.importPackage(ClassGenerator.getPackageString(JobExecutionContext.class));
			if (removeHelper != null) {
				cg.importPackage(ClassGenerator.getPackageString(ITaskRemoveHelper.class));
				cg.addField("public static ITaskRemoveHelper removeHelper;");
				// The placeholder unschedules its own task the first time Quartz runs it.
				cg.addMethod("public void execute(JobExecutionContext context) {removeHelper.removeTask(context.getScheduler());}");
			} else {
				// Without a remover, the generated job's execute has an empty body.
				cg.addMethod("public void execute(JobExecutionContext context) {}");
			}
			Class<T> tmpClass = (Class<T>) cg.createClass();
			if (removeHelper != null) {
				try {
					tmpClass.getField("removeHelper").set(null, removeHelper);
				} catch (Exception ex) {
					LOG.error("Error in set removeHelper.", ex);
				}
			}
			tmp = tmpClass;
			classCache.put(cName, new WeakReference<Class<?>>(tmp));
			return tmp;
		}
	}

	/**
	 * 对spring的名称进行解码.
	 */
	static String decodeSpringName(String name) {
		return CODER.decodeString(name);
	}

	private static ITaskRemoveHelper makeTaskRemoveHelper(String groupName, String methodName, String msg) {
		LOG.warn("The task [" + groupName + "/" + methodName + "] " + msg + ", so remove it.");
		return new EmapTaskRemoveHelper(groupName, methodName);
	}

	/**
	 * 根据应用名称, spring的名称及方法名构建类名称.
	 */
	private static String makeClassName(String springName, String method, String appName) {
		StringAppender buf = StringTool.createStringAppender();
		// The reverse of loadClass's parsing: prefix, app, marker, method, then the encoded bean
		// name.
		return buf.append(PKG_PREFIX).append(appName).append(APP_SPLIT).append(method)
				.append('.').append(CODER.encodeString(springName)).toString();
	}

	public <T> Class<? extends T> loadClass(String name, Class<T> clazz) throws ClassNotFoundException {
		// This is an unchecked cast; the class is not checked against clazz.
		return (Class<? extends T>) loadClass(name);
	}

	public URL getResource(String name) {
		return loader.getResource(name);
	}

	public InputStream getResourceAsStream(String name) {
		return loader.getResourceAsStream(name);
	}

	public ClassLoader getClassLoader() {
		return loader;
	}

}
