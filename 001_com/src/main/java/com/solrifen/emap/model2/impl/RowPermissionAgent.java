/*
 * Binds a row permission proxy bean, fetched once from the current app's Spring context, to a
 * fixed flag. Each request for a row permission subscript is passed to that proxy with the flag in
 * front.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.dao.IRowPermissionProxy;
import com.solrifen.emap.dao.SubScript;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.share.EternaException;

public class RowPermissionAgent {

	private final IRowPermissionProxy proxy;

	private final String flag;

	public RowPermissionAgent(String flag, String beanId, String objType, String name) {
		IRowPermissionProxy proxy = null;
		IEmapApp app = AppManager.currentApp();
		try {
			// Needs a current app; a failed lookup becomes an error naming the bean, the app, and
			// the object type and name.
			proxy = app.getSpring().getBean(beanId, IRowPermissionProxy.class);
		} catch (Exception ex) {
			String end = objType + "[" + name + "].";
			String msg = "#E2140600019 Not found row permission proxy [" + beanId + "] in app [" + app.getName()
					+ "]'s " + end;
			throw new EternaException(msg, ex);
		}
		this.proxy = proxy;
		this.flag = flag;
	}

	public SubScript makeRowPermissionSub(IEmapApp app, DataInfo key, int operate, DaoParam daoParam, IUser user) {
		// The stored flag goes first, and the other arguments are passed through unchanged.
		return this.proxy.makeRowPermissionSub(this.flag, app, key, operate, daoParam, user);
	}

}
