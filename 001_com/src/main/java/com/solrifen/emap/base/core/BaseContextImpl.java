/*
 * Implements IBaseContext by forwarding each call to a static helper in EmapContext,
 * EmapResponseWrapper, CurrentInfo, AppManager or BaseController. Callers get environment and
 * request data through one instance instead of reaching those static classes directly.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.biz.container.EmapResponseWrapper;
import com.solrifen.emap.mvc.BaseController;
import com.solrifen.emap.mvc.CurrentInfo;
import com.solrifen.emap.mvc.ICoreInfo;
import com.solrifen.emap.pedestal.core.AppManager;
import com.solrifen.emap.pedestal.core.ICoreApp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * IBaseContext的默认实现.
 */
public class BaseContextImpl
		implements IBaseContext {

	public String getSchoolId() {
		return EmapContext.getSchoolId();
	}

	public String getMainPath() {
		return EmapContext.getMainPath();
	}

	public String getErrorPath() {
		return EmapContext.getErrorPath();
	}

	public String getNotFoundPath() {
		return EmapContext.getNotFoundPath();
	}

	/**
	 * True in debug mode, or for an admin user or the configured manager user.
	 */
	public boolean isManagerUser() {
		return EmapContext.isManagerUser();
	}

	public String getDefaultCharset() {
		return EmapContext.getDefaultCharset();
	}

	public String getStaticResourceRoot() {
		return EmapContext.getStaticResourceRoot();
	}

	public boolean isMin(HttpServletRequest req) {
		return EmapContext.isMin(req);
	}

	public String getErrorMessage(HttpServletRequest req) {
		return EmapResponseWrapper.getErrorMessage(req);
	}

	public ICoreInfo getInfo() {
		return CurrentInfo.getInfo();
	}

	public ICoreApp currentApp() {
		return AppManager.currentApp();
	}

	public boolean changePath(
			String path, boolean increaseNested, PageContext page,
			HttpServletRequest req, HttpServletResponse resp) {
		// This method declares no checked exceptions, so any exception from
		// BaseController.changePath is rethrown as the unchecked throwable built by
		// ExceptionWrapper.wrapException.
		try {
			return BaseController.changePath(path, increaseNested, page, req, resp);
		} catch (Exception ex) {
			throw ExceptionWrapper.wrapException(ex);
		}
	}
}
