/*
 * Resolves an app bean from an "appName/beanId" config string. setConfig swaps in a new
 * AppBeanContainer that doesn't require the app to exist, and get reads the bean through it. After
 * a lookup failure the container is dropped, so later calls return null until setConfig runs
 * again.
 */
package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.base.core.EmapTool;

import org.slf4j.Logger;

import self.micromagic.util.StringTool;

/**
 * 应用配置的的bean.
 */
public class AppBeanConfig<T> {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	private static final char SEPARATOR = '/';

	private final String caption;
	private AppBeanContainer<T> container;

	public AppBeanConfig(String caption) {
		this.caption = caption;
	}

	public void setConfig(String config) {
		AppBeanContainer<T> tmp = null;
		if (!StringTool.isEmpty(config)) {
			// Only the first slash splits, so "sys/a/b" gives app "sys" and bean "a/b".
			int index = config.indexOf(SEPARATOR);
			if (index == -1) {
				LOG.error("Wrong " + this.caption + " config [" + config + "].");
			} else {
				try {
					String appName = config.substring(0, index).trim();
					String beanId = config.substring(index + 1).trim();
					tmp = new AppBeanContainer<>(appName, beanId, false);
				} catch (Exception ex) {
					LOG.error("Error in init " + this.caption + " [" + config + "].", ex);
				}
			}
		}
		// Empty, malformed or failing config leaves tmp null, which clears the current container.
		synchronized (this) {
			this.container = tmp;
		}
	}

	public T get() {
		T result = null;
		AppBeanContainer<T> tmp = this.container;
		try {
			result = tmp == null ? null : tmp.get();
		} catch (Exception ex) {
			String msg = "The app [" + tmp.getAppName() + "] not exists bean [" + tmp.getBeanId() + "]" + ", can't get "
					+ this.caption + ".";
			LOG.error(msg, ex);
			synchronized (this) {
				// Drop only the failing container, not one that a concurrent setConfig has already
				// installed.
				if (this.container == tmp) {
					this.container = null;
				}
			}
		}
		return result;
	}

}
