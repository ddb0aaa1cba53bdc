/*
 * Holds the context attached to one log entry: the app, the user, the elapsed-time text and the
 * moment of logging. When no app is given, the constructor fills in the current app. A missing
 * user is looked up from the current thread each time the getter is called.
 */
package com.solrifen.emap.biz.logger;

import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.mvc.CurrentThread;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

/**
 * 日志的环境数据.
 */
public class LoggerEnvData {

	private final IEmapApp app;
	private final IUser user;
	private final String usedTime;
	private final long logTime;

	public LoggerEnvData(IEmapApp app, String usedTime, IUser user) {
		this.app = (app == null ? AppManager.currentApp() : app);
		this.user = user;
		this.usedTime = usedTime;
		// A log time is recorded only when there is elapsed-time text; otherwise it stays 0 and
		// getLogTime returns the clock time at the moment it is read.
		this.logTime = (usedTime == null ? 0 : System.currentTimeMillis());
	}

	public LoggerEnvData(String usedTime, IUser user) {
		this(null, usedTime, user);
	}

	public LoggerEnvData(String usedTime) {
		this(null, usedTime, null);
	}

	public IEmapApp getApp() {
		return (app != null ? app : AppManager.currentApp());
	}

	public IUser getUser() {
		return (user != null ? user : CurrentThread.getUser());
	}

	public String getUsedTime() {
		return usedTime;
	}

	public long getLogTime() {
		return (logTime != 0 ? logTime : System.currentTimeMillis());
	}

}
