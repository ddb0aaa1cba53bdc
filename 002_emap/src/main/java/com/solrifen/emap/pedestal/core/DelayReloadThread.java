/*
 * Batches app reload requests and runs them on one background thread after 973 ms in which no new
 * request arrives. delayApps, startTime and hasThread are guarded by the delayApps lock. Each app
 * maps to TRUE for reload or FALSE for checkAndReload.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.base.core.ThreadManager;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 应用延迟加载线程
 */
class DelayReloadThread implements Runnable {

	private final static long DELAY_TIME = 973;
	private static long startTime;
	private static boolean hasThread;
	private static Map<IEmapApp, Boolean> delayApps = new IdentityHashMap<IEmapApp, Boolean>();

	/**
	 * 增加一个等待加载的应用
	 * @param app 应用
	 * @param reload 是否加载 true: 加载. false: 检测并加载
	 */
	static void addDelayApp(IEmapApp app, boolean reload) {
		synchronized (delayApps) {
			// A reload request overwrites a pending check, but a check never downgrades a pending
			// reload.
			if (reload || !delayApps.containsKey(app)) {
				delayApps.put(app, reload ? Boolean.TRUE : Boolean.FALSE);
			}
			// Each add pushes the deadline back. Adds at 0 and 500 ms make the work run at about
			// 1473 ms.
			startTime = System.currentTimeMillis() + DELAY_TIME;
			if (!hasThread) {
				ThreadManager.getInstance().newThreadInvoke(new DelayReloadThread(), true, true);
				hasThread = true;
			}
		}
	}

	@Override
	public void run() {
		Map<IEmapApp, Boolean> tmp = null;
		while (true) {
			long t;
			synchronized (delayApps) {
				t = startTime - System.currentTimeMillis();
				if (t <= 0) {
					tmp = new IdentityHashMap<IEmapApp, Boolean>(delayApps);
					delayApps.clear();
					// Cleared under the lock, so an add arriving after this starts a new worker.
					hasThread = false;
					break;
				}
			}
			try {
				// Sleeps outside the lock, so addDelayApp is not blocked meanwhile.
				Thread.sleep(t);
			} catch (InterruptedException ex) {
			}
		}
		if (tmp != null) {
			for (Map.Entry<IEmapApp, Boolean> e : tmp.entrySet()) {
				// Identity comparison works because only the Boolean.TRUE and Boolean.FALSE
				// constants are stored.
				if (e.getValue() == Boolean.TRUE) {
					e.getKey().reload();
				} else {
					e.getKey().checkAndReload();
				}
			}
		}
	}

}
