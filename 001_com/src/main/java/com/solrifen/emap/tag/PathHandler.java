/*
 * Resolves a JSP location through an app's locateJSP, then either prints it to the page or stores
 * it as a request attribute named by var.
 */
package com.solrifen.emap.tag;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import self.micromagic.util.StringTool;

class PathHandler implements ISysTagHandler {

	public void execute(Object params, String var, PageContext context) throws JspException {
		// A non-String parameter is only logged, and a null or empty one does nothing.
		if (params != null && !(params instanceof String)) {
			EmapTool.getLog().error("Error params type [" + params.getClass() + "] in locate JSP.");
			return;
		}
		String strParam = (String) params;
		if (!StringTool.isEmpty(strParam)) {
			IEmapApp app;
			String path;
			// Example: "appA,/x/y.jsp" uses app "appA" and path "/x/y.jsp". Without a comma the
			// whole string is a path in the current app. An unknown app throws
			// IllegalArgumentException.
			int index = strParam.indexOf(',');
			if (index == -1) {
				app = AppManager.currentApp();
				path = strParam;
			} else {
				String appName = strParam.substring(0, index);
				app = AppManager.getInstance().getApp(appName);
				if (app == null) {
					throw new IllegalArgumentException("Not found app [" + appName + "].");
				}
				path = strParam.substring(index + 1);
			}
			if (StringTool.isEmpty(var)) {
				try {
					context.getOut().print(app.locateJSP(path));
				} catch (IOException ex) {
					throw new JspException(ex);
				}
			} else {
				context.getRequest().setAttribute(var, app.locateJSP(path));
			}
		}
	}

}
