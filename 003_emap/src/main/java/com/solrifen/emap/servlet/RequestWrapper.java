/*
 * Wraps a servlet request so that real-path and context-path lookups answer from a supplied
 * ServletContext, and sessions come back as SessionWrapper objects bound to that context. Wrapping
 * a request that is already a RequestWrapper unwraps it first, so layers never nest and
 * primitiveRequest always holds the innermost request. The session wrapper is built once and then
 * reused.
 */
package com.solrifen.emap.servlet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * 包装后的request，其保存的servletContext是传入的参数，也可获取到实际的原始HttpServletRequest。
 * 可用于模拟方式调用的servlet里。
 *
 **/
public class RequestWrapper extends HttpServletRequestWrapper {

	private final ServletContext servletContext;
	private final HttpServletRequest primitiveRequest;
	private HttpSession createdSession;

	public RequestWrapper(HttpServletRequest request, ServletContext servletContext) {
		// getPrimitiveRequest is called twice because super must come first; both calls return the
		// same request.
		super(getPrimitiveRequest(request));
		this.primitiveRequest = getPrimitiveRequest(request);
		this.servletContext = servletContext;
	}

	private static HttpServletRequest getPrimitiveRequest(HttpServletRequest req) {
		if (req instanceof RequestWrapper) {
			return RequestWrapper.class.cast(req).primitiveRequest;
		}
		return req;
	}

	public String getRealPath(String path) {
		return servletContext.getRealPath(path);
	}

	public String getContextPath() {
		return servletContext.getContextPath();
	}

	public HttpSession getSession() {
		if (this.createdSession == null) {
			HttpSession session = super.getSession();
			if (session == null) {
				return null;
			}
			this.createdSession = new SessionWrapper(servletContext, session);
		}
		return this.createdSession;
	}

	public HttpSession getSession(boolean create) {
		// Once a wrapper is cached it is returned without consulting the request, whatever create
		// says.
		if (this.createdSession == null) {
			HttpSession session = super.getSession(create);
			if (session == null) {
				return null;
			}
			this.createdSession = new SessionWrapper(servletContext, session);
		}
		return this.createdSession;
	}
}
