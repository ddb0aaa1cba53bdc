/*
 * Debounces app reloads. Callers queue apps in a shared static map, and one background thread at a
 * time waits until no new request has come for the delay window, then reloads each queued app
 * once. The map, the deadline and the thread flag are all read and written under the map's
 * monitor.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.base.core.ThreadManager;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 延迟重启线程。
 */
class DelayReloadThread implements Runnable {

	/** 延迟重启时间 */
	private static final long DELAY_TIME = 973;
	/** 当前延迟重启的时间 */
	private static long startTime;
	/** 是否已经有线程 */
	private static boolean hasThread = false;
	/** 待重启应用 */
	private static Map<IEmapApp, Boolean> delayApps
			= new IdentityHashMap<IEmapApp, Boolean>();

	/**
	 * A forced reload request overrides an earlier check-only request for the same app, but a
	 * check-only request never downgrades a forced one. The IdentityHashMap keys apps by
	 * reference, not by equals.
	 */
	static void addDelayApp(IEmapApp app, boolean reload) {
		synchronized (delayApps) {
			if (reload || !delayApps.containsKey(app)) {
				delayApps.put(app, reload ? Boolean.TRUE : Boolean.FALSE);
			}
			// Every call pushes the deadline back, so requests that arrive close together are
			// merged into one pass.
			startTime = System.currentTimeMillis() + DELAY_TIME;
			if (! hasThread) {
				ThreadManager.getInstance().newThreadInvoke(new DelayReloadThread(), true, true);
				hasThread = true;
			}
		}
	}

	/**
	 * The thread sleeps until the latest deadline. The map is copied and cleared, and the flag is
	 * reset, while the lock is held. A request arriving after that starts a new thread, and the
	 * apps are reloaded outside the lock.
	 */
	public void run() {
		Map<IEmapApp, Boolean> tmp = null;
		while (true) {
			long time;
			synchronized (delayApps) {
				time = startTime - System.currentTimeMillis();
				if (time <= 0) {
					tmp = new IdentityHashMap<IEmapApp, Boolean>(delayApps);
					delayApps.clear();
					hasThread = false;
					break;
				}
			}
			try {
				Thread.sleep(time);
			} catch (InterruptedException ex) {}
		}
		if (tmp != null) {
			for (Map.Entry<IEmapApp, Boolean> e : tmp.entrySet()) {
				// TRUE entries get an unconditional reload; FALSE entries only get checkAndReload.
				if (e.getValue() == Boolean.TRUE) {
					e.getKey().reload();
				} else {
					e.getKey().checkAndReload();
				}
			}
		}
	}

}
