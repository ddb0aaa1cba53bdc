/*
 * Schedules IEmapInitObj instances onto ThreadManager threads. Queued objects are guarded by the
 * list's monitor. Adding objects starts workers up to maxInitThreadCount, and each worker pulls
 * through getNextInitObj until the queue is empty. topInitPriority runs one chosen object at once
 * on its own thread. When both thread counters reach zero, checkEnd prints the pending message.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.biz.logger.LoggerTask;
import com.solrifen.emap.pedestal.core.AppManageService;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import self.micromagic.util.annotation.Config;

/**
 * 执行初始化的代理
 *
 */
@Service
public class InitAgent {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	@Config(name = "emap.max.init.thread.count", description = "可开启对象初始化线程的最大个数, 请根据cpu的核数配置此值")
	private static int maxInitThreadCount = 3;
	static {
		EmapTool.bindConfig();
	}

	@Autowired
	private ThreadManager threadManager;
	private Object initializedMsg;
	private LongTimeChecker ltChecker;

	private final List<IEmapInitObj> initObjs = new LinkedList<>();
	private int initThreadCount = 0;
	private int topCount = 0;

	public void setIinitializedMessage(Object msg) {
		this.initializedMsg = msg;
	}

	public IEmapInitObj getNextInitObj() {
		IEmapInitObj result = null;
		boolean needCheck = false;
		synchronized (this.initObjs) {
			// An empty queue counts the calling worker out; the one bringing the count to zero
			// runs checkEnd outside the lock.
			if (this.initObjs.isEmpty()) {
				if (this.initThreadCount > 0) {
					if (--this.initThreadCount == 0) {
						needCheck = true;
					}
				}
			} else {
				result = this.initObjs.remove(0);
			}
		}
		if (needCheck) {
			checkEnd();
		}
		return result;
	}

	public void endTop() {
		boolean needCheck = false;
		synchronized (this.initObjs) {
			if (this.topCount > 0) {
				if (--this.topCount == 0) {
					needCheck = true;
				}
			}
		}
		if (needCheck) {
			checkEnd();
		}
	}

	private void checkEnd() {
		synchronized (this.initObjs) {
			// Rechecked because new objects may have started workers since the counter reached
			// zero.
			if (this.topCount > 0 || this.initThreadCount > 0) {
				return;
			}
		}
		AppManageService.clearSpringCache();
		Object printMsg = null;
		// Taken once, so the statistics are logged only at the first completion after the message
		// is set.
		if (this.initializedMsg != null) {
			printMsg = this.initializedMsg;
			this.initializedMsg = null;
		}
		if (printMsg != null) {
			LoggerTask.clearWillList();
			EmapEngine.logInitStatistics(printMsg);
			LOG.info("*****************************************");
			LOG.info("*** EMAP system and apps initialized. ***");
			LOG.info("*****************************************");
		}
	}

	public boolean topInitPriority(String id, Class<?> objType) {
		IEmapInitObj topObj = null;
		synchronized (this.initObjs) {
			Iterator<IEmapInitObj> itr = this.initObjs.iterator();
			while (itr.hasNext()) {
				IEmapInitObj initObj = itr.next();
				// A null objType matches any class, otherwise the class must be exactly equal; the
				// first match by id is run on a new thread counted in topCount.
				if (objType != null && objType != initObj.getClass()) {
					continue;
				}
				if (id.equals(initObj.getId())) {
					this.topCount++;
					topObj = initObj;
					itr.remove();
					this.threadManager.newThreadInvoke(new EmapInitThread(this, topObj));

					break;
				}
			}
		}
		return (topObj != null);
	}

	public void clearInitObjByType(Class<?> type) {
		synchronized (this.initObjs) {
			Iterator<IEmapInitObj> itr = this.initObjs.iterator();
			while (itr.hasNext()) {
				if (type == itr.next().getClass()) {
					itr.remove();
				}
			}
		}
	}

	public void addInitObj(IEmapInitObj initObj) {
		synchronized (this.initObjs) {
			this.initObjs.add(initObj);
			startInitThread();
		}
	}

	public void addInitObjs(Collection<? extends IEmapInitObj> initObjCol) {
		synchronized (this.initObjs) {
			this.initObjs.addAll(initObjCol);
			startInitThread();
		}
	}

	void beginInit(IEmapInitObj initObj) {
		synchronized (this) {
			boolean newChecker = false;
			// The checker thread starts only with a new checker; endInit drops it when empty, its
			// thread exits on the next pass, and a later call starts a fresh one.
			if (this.ltChecker == null) {
				this.ltChecker = new LongTimeChecker(this);
				newChecker = true;
			} this.ltChecker.addInitObj(initObj);
			if (newChecker) {
				this.threadManager.newThreadInvoke(this.ltChecker);
			}
		}
	}

	void endInit(IEmapInitObj initObj) {
		synchronized (this) {
			if (this.ltChecker != null) {
				if (this.ltChecker.removeInitObj(initObj)) {
					this.ltChecker = null;
				}
			}
		}
	}

	/**
	 * 开启执行初始化的线程
	 */
	protected void startInitThread() {
		// Caller holds the initObjs lock. With a cap of 3, one worker running and five objects
		// queued, min(2, 5) = 2 workers start.
		int count = Math.min(maxInitThreadCount - this.initThreadCount, this.initObjs.size());
		for (int i = 0; i < count; i++) {
			this.initThreadCount++;
			this.threadManager.newThreadInvoke(new EmapInitThread(this));
		}
	}

	void restartInitThread() {
		this.threadManager.newThreadInvoke(new EmapInitThread(this));
	}

	public void destroy() {
		if (!this.initObjs.isEmpty()) {
			synchronized (this.initObjs) {
				this.initObjs.clear();
			}
		}
	}

}
