/*
 * Dispatches a system tag to a handler chosen by its type string, then skips the tag body.
 */
package com.solrifen.emap.tag;

import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class InternalSysTag {

	private InternalSysTag() {}

	/**
	 * Built-in handlers; JSP_PATH and locateJSP both map to one shared PathHandler.
	 */
	private static Map<String, ISysTagHandler> handlerCache;
	static {
		handlerCache = new HashMap<>();
        ISysTagHandler pathHandler = new PathHandler();
        handlerCache.put("JSP_PATH", pathHandler);
        handlerCache.put("locateJSP", pathHandler);
	}

	public static int doSysTag(String type, Object params, String var, PageContext context) throws JspException {
		getHandler(type).execute(params, var, context);
		return Tag.SKIP_BODY;
	}

	/**
	 * A type such as "appA:beanB" looks up bean "beanB" of type ISysTagHandler in app "appA"'s
	 * Spring context, and a type without ':' uses the built-ins. A null type, an unknown built-in
	 * name or an unknown app ends in IllegalArgumentException.
	 */
	private static ISysTagHandler getHandler(String type) {
		int index = type != null ? type.indexOf(':') : -1;
		ISysTagHandler h = null;
		if (index == -1) {
			h = handlerCache.get(type);
		} else {
			IEmapApp app = AppManager.getInstance().getApp(type.substring(0, index));
			if (app != null) {
				h = app.getSpring().getBean(type.substring(index + 1), ISysTagHandler.class);
			}
		}
		if (h == null) {
			throw new IllegalArgumentException("Error type [" + type + "].");
		}
		return h;
	}

}
