/*
 * Every 1300 ms, holding the InitAgent's monitor (the one beginInit and endInit use for this map),
 * calls doCheck on each running object's TimeCheckItem with its id and the time. It stops once the
 * map is empty.
 */
package com.solrifen.emap.base.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于检测初始化时间过长的对象
 *
 */
class LongTimeChecker implements Runnable {

	private static final long CHECK_GAP = 1300;

	private final Object lock;
	private final Map<IEmapInitObj, TimeCheckItem> initObjs = new HashMap<>();

	public LongTimeChecker(InitAgent lock) {
		this.lock = lock;
	}

	void addInitObj(IEmapInitObj initObj) {
		this.initObjs.put(initObj, new TimeCheckItem());
	}

	boolean removeInitObj(IEmapInitObj initObj) {
		this.initObjs.remove(initObj);
		return this.initObjs.isEmpty();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(CHECK_GAP);
			} catch (InterruptedException ex) {
				// do nothing
			} long now = System.currentTimeMillis();
			synchronized (this.lock) {
				if (!this.initObjs.isEmpty()) {
					for (Map.Entry<IEmapInitObj, TimeCheckItem> e : this.initObjs.entrySet()) {
						e.getValue().doCheck(e.getKey().getId(), now);
					}
				} else {
					break;
				}
			}
		}
	}

}
