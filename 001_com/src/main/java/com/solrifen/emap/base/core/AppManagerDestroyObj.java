/*
 * Wraps an AppManager as an init object whose initialize call destroys that manager and then marks
 * itself finished, so isFinished turns true only after destroy returns without throwing.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.model.AppData;

/**
 * 为AppManager提供的销毁对象.
 */
class AppManagerDestroyObj
		implements IEmapInitObj {

	public AppManagerDestroyObj(AppManager manager) {
		this.manager = manager;
	}

	private final AppManager manager;

	public String getId() {
		return "appManager.destroy";
	}

	public void initialize(AppData appData) {
		this.manager.destroy();
		this.finish = true;
	}

	private boolean finish;

	boolean isFinished() {
		return this.finish;
	}
}
