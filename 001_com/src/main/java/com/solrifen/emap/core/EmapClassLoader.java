/*
 * Loads classes and resources for emap from its own URLs, trying either the parent or its own path
 * first according to the volatile currentFirst flag. loadClass holds the lock for the requested
 * name and returns a class already defined by this loader unchanged. Otherwise it tries findParent
 * and findCurrent in the chosen order; each turns ClassNotFoundException into null so that the
 * other can be tried. Names accepted by isParentOnly always go to the parent first, so JDK and
 * boot-layer types are shared with the parent.
 */
package com.solrifen.emap.core;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * emap使用的类加载器.
 * 默认先从父加载器中加载类, 设置了currentFirst后先从自身的路径中加载类
 * (java及javax下的类, 以及启动层(com.solrifen.emap.core及CORE_TYPES)的类始终由父加载器加载).
 */
public class EmapClassLoader extends URLClassLoader {

	static {
		// Registering as parallel capable makes getClassLoadingLock return a separate lock for
		// each class name, so loadClass below locks only the name being loaded.
		ClassLoader.registerAsParallelCapable();
	}

	/**
	 * 启动层中放在平台的包里的接口.
	 */
	private static final Set<String> CORE_TYPES = new HashSet<String>(Arrays.asList(
			"com.solrifen.emap.base.core.IBaseContext",
			"com.solrifen.emap.mvc.ICoreInfo", "com.solrifen.emap.pedestal.core.ICoreApp"));

	private volatile boolean currentFirst;

	/**
	 * @param urls          类加载的路径
	 * @param parent        父加载器
	 * @param currentFirst  是否先从自身的路径中加载类
	 */
	public EmapClassLoader(URL[] urls, ClassLoader parent, boolean currentFirst) {
		super(urls, parent);
		this.currentFirst = currentFirst;
	}

	/**
	 * 设置是否先从自身的路径中加载类.
	 */
	public void setCurrentFirst(boolean currentFirst) {
		this.currentFirst = currentFirst;
	}

	public boolean isCurrentFirst() {
		return this.currentFirst;
	}

	protected Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		synchronized (this.getClassLoadingLock(name)) {
			Class<?> c = this.findLoadedClass(name);
			if (c == null) {
				// Example with currentFirst true: "x.y.Foo" is looked up in this loader's URLs
				// first, while "javax.sql.DataSource" or "com.solrifen.emap.mvc.ICoreInfo" still
				// go to the parent first.
				if (this.currentFirst && !isParentOnly(name)) {
					c = this.findCurrent(name);
					if (c == null) {
						c = this.findParent(name);
					}
				} else {
					c = this.findParent(name);
					if (c == null) {
						c = this.findCurrent(name);
					}
				}
				if (c == null) {
					throw this.makeClassNotFoundException(name);
				}
			}
			if (resolve) {
				this.resolveClass(c);
			}
			return c;
		}
	}

	public URL getResource(String name) {
		// Resources ignore isParentOnly: with currentFirst, this loader's URLs win for any name,
		// then super falls back to the usual parent-first search.
		if (this.currentFirst) {
			URL url = this.findResource(name);
			if (url != null) {
				return url;
			}
		}
		return super.getResource(name);
	}

	/**
	 * 生成类未找到时的异常.
	 */
	protected ClassNotFoundException makeClassNotFoundException(String name) {
		return new ClassNotFoundException(name);
	}

	private Class<?> findCurrent(String name) {
		try {
			return this.findClass(name);
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	private Class<?> findParent(String name) {
		try {
			ClassLoader parent = this.getParent();
			if (parent != null) {
				return parent.loadClass(name);
			}
			// With no parent, the bootstrap loader is asked; false leaves the class uninitialized.
			return Class.forName(name, false, null);
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	private static boolean isParentOnly(String name) {
		return name.startsWith("java.") || name.startsWith("javax.")
				|| name.startsWith("com.solrifen.emap.core.") || CORE_TYPES.contains(name);
	}

}
