/*
 * Runs as an init task that drives one container to the DESTROYED status. It waits out
 * transitional states before calling destroy, and it marks itself finished when done, even if an
 * exception escapes.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.base.core.IEmapInitObj;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.pedestal.app.EmapAppStatus;

import self.micromagic.eterna.model.AppData;

class DestroyWaitingObj implements IEmapInitObj {

	private final String name;
	private final AbstractContainer app;
	private boolean finished;

	public DestroyWaitingObj(AbstractContainer app) {
		this.name = "destroy:".concat(app.getName());
		this.app = app;
	}

	public String getId() {
		return this.name;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Each pass reads the status and then either waits in bounded polls or destroys. The loop ends
	 * in three cases: the app is still WAITING after its wait, the status is FAILT, or destroy
	 * returns true.
	 */
	public void initialize(AppData initParams) {
		EnvironmentInfo.initEnvData(initParams, app, null);
		try {
			while (app.getStatus() != EmapAppStatus.DESTROYED) {
				if (app.getStatus() == EmapAppStatus.WAITING) {
					// Allows 791 polls when the manager reports it will init the app immediately,
					// and 37 polls otherwise. If the status has not left WAITING after that, the
					// loop gives up.
					int count = (app.getManager().initAppImmediately(app) ? 791 : 37);
					this.doWait(EmapAppStatus.WAITING, count);
					if (app.getStatus() == EmapAppStatus.WAITING) {
						break;
					}
				} else if (app.getStatus() == EmapAppStatus.INITIALIZING) {
					this.doWait(EmapAppStatus.INITIALIZING, 128);
				} else if (app.getStatus() == EmapAppStatus.DESTROYING) {
					this.doWait(EmapAppStatus.DESTROYING, 32);
				} else if (app.getStatus() == EmapAppStatus.FAILT) {
					app.destroy();
					break;
				} else {
					if (app.destroy()) {
						break;
					}
				}
			}
		} finally {
			this.finished = true;
		}
	}

	/**
	 * Polls every 37 ms while the status stays nowStatus, at most needCount times. For example,
	 * needCount 128 caps the wait at about 4.7 s.
	 */
	private void doWait(EmapAppStatus nowStatus, int needCount) {
		int waitCount = 0;
		while (nowStatus == app.getStatus() && (waitCount++ < needCount)) {
			try {
				Thread.sleep(37);
			} catch (InterruptedException ex) {}
		}
	}

}
