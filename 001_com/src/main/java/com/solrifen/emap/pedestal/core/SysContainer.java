/*
 * Extends an ordinary app container into a system service app. After normal initialization it
 * fetches an ISysAppLoader bean from the app's Spring context, lets the loader fill a config,
 * keeps a copy of that config, and registers the container with the manager's system app helper.
 * Shutdown undoes this. Destroy proceeds only when the app never got a config or its config is
 * reloadable.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.ISysAppLoader;
import com.solrifen.emap.pedestal.app.impl.SysAppHelper;

import java.io.File;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * 系统级服务应用。
 */
public class SysContainer extends AppContainer {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	private final int priority;
	private SysAppConfig sysAppConfig;
	private ISysAppLoader sysAppLoader;

	SysContainer(AppManager manager, IEmapApp parent, File root, String appName, int priority) {
		super(manager, parent, root, appName);
		this.priority = priority;
	}

	public SysAppConfig getSysAppConfig() {
		return sysAppConfig;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * The system-app setup runs only if base init succeeded and the app is valid. If the loader
	 * bean is missing, the error is logged and the app stays an ordinary container, with the base
	 * result still returned.
	 */
	boolean initApp(ApplicationContext parent, ClassLoader parentLoader, ServletContext servletContext) {
		boolean result = super.initApp(parent, parentLoader, servletContext);
		if (result && this.isValid()) {
			try {
				ISysAppLoader sysLoader = this.getSpring().getBean(ISysAppLoader.class);

				SysAppConfig config = new SysAppConfig();
				sysLoader.init(config);

				this.sysAppLoader = sysLoader;
				this.sysAppConfig = SysAppHelper.copyConfig(config);

				this.getManager().getSysAppHelper().addSysApp(this);
			} catch (BeansException ex) {
				String msg = "The app [" + this.getName() + "] hasn't bean [ISysAppLoader] in spring, can't as sys app";
				LOG.error(msg, ex);
			}
		}
		return result;
	}

	/**
	 * Unregisters the app before calling the loader's destroy. A failure there is only logged, so
	 * the container is still destroyed. Clearing both fields keeps a later call from running this
	 * teardown again.
	 */
	public boolean shutdown() {
		SysAppConfig tmpConfig = this.sysAppConfig;
		ISysAppLoader tmpLoader = this.sysAppLoader;
		if (tmpConfig != null && tmpLoader != null) {
			try {
				this.getManager().getSysAppHelper().removeSysApp(this);
				tmpLoader.destroy(tmpConfig);
			} catch (Exception ex) {
				LOG.error("Error in destroy sys app [" + this.getName() + "].", ex);
			}
			this.sysAppLoader = null;
			this.sysAppConfig = null;
		}
		return super.destroy();
	}

	/**
	 * A system app whose config is not reloadable cannot be destroyed this way; only shutdown
	 * tears it down.
	 */
	public boolean destroy() {
		SysAppConfig tmp = this.sysAppConfig;
		if (tmp == null || tmp.isReloadable()) {
			return this.shutdown();
		}
		throw new UnsupportedOperationException("Can't destroy system app [" + this.getName() + "]。");
	}

}
