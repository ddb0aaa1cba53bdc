package com.solrifen.emap.biz.task;

import com.solrifen.emap.pedestal.core.AppManager;

/** A task bean that TaskManagerTest copies to an app's classes/, so that app's loader loads it. */
public class AppTask implements IEmapTask {

	static final String FLAG = "emap.test.appTask";

	@TaskScheduled(cron = "* * * * * ?", cluster = false)
	public void tick() {
		// A system property, because the test reads it from a copy of this class loaded by another
		// loader, whose static fields it can't see.
		System.setProperty(FLAG, AppManager.currentApp().getName());
	}
}
