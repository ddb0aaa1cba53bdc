/*
 * Wraps Spring's dispatcher so each request runs with per-thread user state, an app-specific role
 * and a permission check. The Spring context and engine are static and shared by every instance.
 * initWebApplicationContext builds the context once, init then takes the engine from it, and
 * destroy tears down the engine before the context. A first entry into service goes through
 * service0, which checks access. A deeper entry goes through service1 inside the app resolved for
 * its path. getHandler picks between that app's handlers and the root app's, and records the
 * matched method in CurrentInfo.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.PlatformEnv;
import com.solrifen.emap.biz.container.EmapRequestWrapper;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.pedestal.app.IAppCallback;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.springframework.emap.EmapHandlerMapping;
import org.springframework.emap.EmapHandlerMethod;
import org.springframework.emap.EmapWebApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerAdapter;
import org.springframework.web.servlet.HandlerExecutionChain;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.StringTool;

public class EmapDispatcherServlet extends DispatcherServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	private static EmapEngine engine;
	private static WebApplicationContext springContext;

	public EmapDispatcherServlet() {
		// Spring then does not store the context as a ServletContext attribute.
		this.setPublishContext(false);
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// super.init has already run initWebApplicationContext, so springContext is set here; only
		// the first initialized instance fetches and initializes the engine.
		if (engine == null) {
			engine = springContext.getBean(EmapEngine.class);
			engine.init();
		}
	}

	@Override
	protected WebApplicationContext initWebApplicationContext() {
		// Only the first instance builds the context; any later instance logs the error and reuses
		// the existing one.
		if (springContext == null) {
			setContextClass(EmapWebApplicationContext.class);

			springContext = super.initWebApplicationContext();
		} else {
			LOG.error("The emap dispatcher servlet initialized more then once.", new IllegalStateException());
		}

		return springContext;
	}

	@Override
	public void destroy() {
		// The field is cleared before destroying, so a repeated destroy finds null and does not
		// destroy the engine twice.
		EmapEngine tmp = engine;
		engine = null;
		if (tmp != null) {
			tmp.destroy();
		}

		super.destroy();

		// Cleared after super.destroy so a later initWebApplicationContext builds a fresh context
		// instead of logging the reuse error.
		springContext = null;
	}

	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		CurrentInfo info = CurrentInfo.getInfo();
		info.nestedCount++;

		CurrentInfo newInfo = null;
		try {
			// For example, the outer call raises nestedCount from 0 to 1 and takes service0; a
			// re-entry while it runs raises it to 2 and takes this branch.
			if (info.nestedCount > 1) {
				final String path = EmapHandlerMapping.getRequestUri(request);
				newInfo = CurrentInfo.create(path, true);
				newInfo.nestedCount = info.nestedCount;

				final CurrentInfo tmpInfo = newInfo;
				// With no info for the path, the call runs under the root app.
				IEmapApp app = newInfo != null ? newInfo.getApp() : AppManager.getRootApp();
				AppManager.call(app, true, new IAppCallback<Void>() {
					@Override
					public Void invoke() throws ServletException, IOException {
						service1(request, response, tmpInfo, path);

						return null;
					}
					
				});
			} else {
				service0(request, response, info);
			}
		} finally {
			// The outer info is put back only when this nested call created its own.
			if (newInfo != null) {
				CurrentInfo.setInfo(info);
			}
		}
	}

	/**
	 * 此方法用于处理非最初的请求.
	 */
	protected void service1(HttpServletRequest request, HttpServletResponse response,
			CurrentInfo info, String uri) throws ServletException, IOException {
		if (CurrentThread.isShowVisitInfo() && LOG.isInfoEnabled()) {
			LOG.info("nested [uri=" + uri + "]");
		}

		// Thread state is set up and later cleared only if nothing enabled it yet, so a nested
		// call does not wipe the outer request's state.
		boolean needThreadInit = !CurrentThread.isCurrentThreadEnable();
		IUser user = AuthTool.currentUser();
		if (EmapContext.isInCampusphere() && user != null) {
			checkAppRole(info, user);
		}

		if (needThreadInit) {
			CurrentThread.init(user);
		}

		try {
			super.service(request, response);
		} finally {
			if (needThreadInit) {
				CurrentThread.clear();
				if (CurrentThread.isShowVisitInfo() && LOG.isDebugEnabled()) {
					LOG.debug("clear nested Status [uri=" + uri + "]");
				}
			}
		}
	}

	/**
	 * 此方法用于处理最初的请求.
	 */
	protected void service0(HttpServletRequest request, HttpServletResponse response, CurrentInfo info) 
			throws ServletException, IOException {
		String uri = request.getRequestURI();
		if (CurrentThread.isShowVisitInfo() && LOG.isInfoEnabled()) {
			LOG.info("request [uri=" + uri + "]");
		}

		AppData appData = AppData.getCurrentData();
		IUser user = AuthTool.currentUser(false, appData);
		// The role is settled before the environment data and thread state are built from the
		// user.
		if (EmapContext.isInCampusphere()) {
			checkInCampusphere(request, response, info, user, appData);
		}
		EnvironmentInfo.initEnvData(appData, null, user);

		CurrentThread.init(user);
		try {
			// Access is checked on the real request URI, which may differ from the raw URI logged
			// above.
			String checkURI = EmapContext.getRealRequestURI(request);
			if (AuthTool.hasPermission(checkURI, appData)) {
				if (CurrentThread.isShowVisitInfo() && LOG.isInfoEnabled()) {
					LOG.info("permission check pass [uri=" + uri + "]");
				}

				super.service(request, response);
			} else {
				LOG.warn("no access for [uri=" + uri + "]");
				doNoPermission(request, response, user);
			}
		} finally {
			// Runs even when dispatch or doNoPermission throws, so thread state never outlives the
			// request.
			CurrentThread.clear();

			if (CurrentThread.isShowVisitInfo() && LOG.isDebugEnabled()) {
				LOG.debug("clear CurrentThread Status [uri=" + uri + "]");
			}
		}
	}

	@Override
	protected HandlerAdapter getHandlerAdapter(Object handler) throws ServletException {
		// A handler method may carry its own adapter; without one, Spring's usual adapter lookup
		// is used.
		if (handler instanceof EmapHandlerMethod) {
			HandlerAdapter tmp = ((EmapHandlerMethod) handler).getHandlerAdapter();
			if (tmp != null) {
				return tmp;
			}
		}

		return super.getHandlerAdapter(handler);
	}

	@Override
	protected HandlerExecutionChain getHandler(HttpServletRequest request) {
		CurrentInfo info = CurrentInfo.getInfo();
		IEmapApp app = (info == null || info.isOtherPath()) ? AppManager.getRootApp() : info.getApp();

		HandlerExecutionChain handler = null;
		// Unless the name matches the "ROOT" literal or the app has a special handler, paths that
		// match a special pattern are sent to the root app's handlers.
		if ("ROOT" != app.getName() && !app.hasSpecialHandler()) {
			String path = EmapContext.getRealRequestURI(request);
			if (EmapHandlerMapping.getSpecialPatternId(path) == null) {
				handler = app.getHandler(request);
			} else {
				handler = AppManager.getRootApp().getHandler(request);
			}
		} else {
			handler = app.getHandler(request);
		}

		Object tmp = (handler != null ? handler.getHandler() : null);
		// The resolved method is kept in CurrentInfo for later steps of this request.
		if (tmp instanceof EmapHandlerMethod && info != null) {
			info.handlerMethod = ((EmapHandlerMethod) tmp).getMethod();
		}

		return handler;
	}

	private void checkInCampusphere(HttpServletRequest req, HttpServletResponse resp, CurrentInfo info, IUser user, AppData appData) {
		// Language and theme values are checked before the null-user return, so anonymous requests
		// get them too.
		EmapRequestWrapper.checkParamAndCookie(appData, "EMAP_LANG", "THEME");

		if (user == null) {
			return;
		}

		// A role given by the campus request wins; otherwise the app's stored or default role is
		// used.
		String roleId = AuthTool.getRoleFromCampusphere(user, req);
		if (roleId != null) {
			user.changeRole(roleId, true);
		} else {
			checkAppRole(info, user);
		}
	}

	private void checkAppRole(CurrentInfo info, IUser user) {
		String appName = info.getAppName();
		if (!StringTool.isEmpty(appName)) {
			// The role is stored per app, e.g. app "demo" reads item "#e.AR/demo"; if absent, the
			// platform default for the app is used and flagged as default.
			String roleId = (String) user.getItem("#e.AR/".concat(appName));
			boolean defaultRole = false;
			if (roleId == null) {
				roleId = PlatformEnv.getDefaultAppRole(info.getApp(), user);
				defaultRole = true;

				if (CurrentThread.isShowVisitInfo() && !StringTool.isEmpty(roleId)) {
					LOG.info("Get app [" + appName + "]'s default role [" + roleId + "].");
				}
			}
			if (defaultRole && CurrentThread.isShowVisitInfo() && LOG.isInfoEnabled()) {
				LOG.info("Recover app [" + appName + "]'s role [" + roleId + "].");
			}

			// The flag is true only when the platform default was used, and roleId may then be
			// null or empty.
			user.changeRole(roleId, defaultRole);
		}
	}

	private void doNoPermission(HttpServletRequest request, HttpServletResponse response, IUser user) throws ServletException, IOException {
		// Anonymous users and guests are sent to the login page; signed-in users get 403.
		if (user == null || user.isGuest()) {
			AuthTool.gotoLoginPage(request, response);
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

}
