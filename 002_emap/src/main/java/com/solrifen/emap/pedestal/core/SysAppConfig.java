/*
 * Holds per-app options: whether the app can be reloaded (true by default), app listeners and
 * controller supervisers.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.mvc.IControllerSuperviser;
import com.solrifen.emap.pedestal.app.IEmapAppListener;

/**
 * 应用配置. 用于定制应用的个性参数.
 */
public class SysAppConfig {

	private boolean reloadable = true;
	// 应用监听器
	private IEmapAppListener[] appListeners;
	// 控制器辅助器
	private IControllerSuperviser[] ctrlerSpvers;

	public IControllerSuperviser[] getControllerSupervisers() {
		return ctrlerSpvers;
	}
	public void setControllerSuperviser(IControllerSuperviser ... spver) {
		// An empty or null argument stores null, so the getter returns null rather than an empty
		// array.
		this.ctrlerSpvers = spver == null || spver.length == 0 ? null : spver;
	}
	public IEmapAppListener[] getAppListeners() {
		return appListeners;
	}
	public void setAppListener(IEmapAppListener ... listener) {
		this.appListeners = listener == null || listener.length == 0? null : listener;
	}
	public boolean isReloadable() {
		return reloadable;
	}
	public void setReloadable(boolean reloadable) {
		this.reloadable = reloadable;
	}
}
