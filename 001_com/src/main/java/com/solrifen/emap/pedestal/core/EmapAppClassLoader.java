/*
 * A per-application class loader. It adds the app name to class-not-found errors, searches its own
 * URLs before its parent for single resources, and hides parent resources from most multi-resource
 * lookups during initialization. It also reports every class as reloadable to Spring and holds
 * weakly keyed caches that can be cleared together.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.core.EmapClassLoader;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.core.SmartClassLoader;

import self.micromagic.cg.CachedClassLoader;

/**
 * 应用容器的类加载器。
 */
public class EmapAppClassLoader extends EmapClassLoader 
		implements SmartClassLoader, CachedClassLoader {

	private static final String SPRING_PREFIX = "META-INF/spring.";
	private static final String APP_DB_PREFIX = "db/";

	private final String appName;
	/**
	 * Keys are weak, so an entry can vanish once its key is no longer strongly reachable. Access
	 * is synchronized on the map.
	 */
	private final Map<Object, Object> caches = new WeakHashMap<Object, Object>(3);

	public EmapAppClassLoader(String appName, URL[] host, ClassLoader parent) {
		super(host, parent, false);
		this.appName = appName;
	}

	public EmapAppClassLoader(String appName, URL host, ClassLoader parent, boolean initFinished) {
		this(appName, new URL[] {host}, parent);
		if (initFinished) {
			this.afterInitialized();
		}
	}

	/**
	 * Stays true until afterInitialized runs; while it is true, getResources limits most lookups
	 * to this loader's own URLs.
	 */
	private boolean inInit = true;

	public void afterInitialized() {
		this.inInit = false;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * Reverses the usual parent-first order. Names under db/ are never looked up in the parent, so
	 * a db resource missing here yields null.
	 */
	public URL getResource(String name) {
		// 先从自身加载
		URL url = findResource(name);
		if (url == null && !name.startsWith(APP_DB_PREFIX)) {
			// 再从父类加载, 但如果为数据库配置文件则不从父加载器加载, 因为这不可能是其他的配置文件
			ClassLoader parent = getParent();
			if (parent != null) {
				url = parent.getResource(name);
			}
		}
		return url;
	}

	/**
	 * While initializing, only Spring META-INF entries and commons-logging.properties also come
	 * from the parents; every other name returns just this loader's own matches.
	 */
	public Enumeration<URL> getResources(String name) throws IOException {
		if (this.inInit && !name.startsWith(SPRING_PREFIX)
				&& !"commons-logging.properties".equals(name)) {
			return this.findResources(name);
		} else {
			return super.getResources(name);
		}
	}

	/**
	 * Appends @ and the app name, so class a.B in app demo is reported as a.B@demo.
	 */
	protected ClassNotFoundException makeClassNotFoundException(String name) {
		return new ClassNotFoundException(name.concat("@".concat(appName)));
	}

	/* (non-Javadoc)
	 * @see org.springframework.core.SmartClassLoader#isClassReloadable(Class)
	 */
	public boolean isClassReloadable(Class clazz) {
		// ！！！此处假定了, 所有需要热部署的类均为该类加载器加载
		return true;
	}

	/**
	 * Callers share one lock, the map itself, for adding and clearing.
	 */
	public void addCache(Object key, Object cache) {
		synchronized (this.caches) {
			this.caches.put(key, cache);
		}
	}

	public void clearCache() {
		synchronized (this.caches) {
			this.caches.clear();
		}
	}

}
