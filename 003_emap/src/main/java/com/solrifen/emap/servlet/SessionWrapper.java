/*
 * Wraps an HttpSession so that getServletContext answers with the context given to the
 * constructor. Every other call, including attribute storage, invalidation and timeouts, acts on
 * the wrapped session. Attributes set through the wrapper are therefore visible in the original
 * session, and the other way round.
 */
package com.solrifen.emap.servlet;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * 包装后的session, 其返回的servletContext是传入的参数, 其它的操作交给原始的session处理.
 * 与RequestWrapper一起用于模拟方式调用的servlet里.
 */
@SuppressWarnings("deprecation")
public class SessionWrapper implements HttpSession {

	private final ServletContext servletContext;
	private final HttpSession session;

	public SessionWrapper(ServletContext servletContext, HttpSession session) {
		this.servletContext = servletContext;
		this.session = session;
	}

	/**
	 * This is the only method that does not forward: the supplied context is returned even when it
	 * differs from the wrapped session's own.
	 */
	public ServletContext getServletContext() {
		return this.servletContext;
	}

	public long getCreationTime() {
		return this.session.getCreationTime();
	}

	public String getId() {
		return this.session.getId();
	}

	public long getLastAccessedTime() {
		return this.session.getLastAccessedTime();
	}

	public void setMaxInactiveInterval(int interval) {
		this.session.setMaxInactiveInterval(interval);
	}

	public int getMaxInactiveInterval() {
		return this.session.getMaxInactiveInterval();
	}

	/**
	 * Deprecated session methods such as getSessionContext, getValue and putValue are forwarded
	 * too, which is why deprecation warnings are suppressed on the class.
	 */
	public javax.servlet.http.HttpSessionContext getSessionContext() {
		return this.session.getSessionContext();
	}

	public Object getAttribute(String name) {
		return this.session.getAttribute(name);
	}

	public Object getValue(String name) {
		return this.session.getValue(name);
	}

	public Enumeration<String> getAttributeNames() {
		return this.session.getAttributeNames();
	}

	public String[] getValueNames() {
		return this.session.getValueNames();
	}

	public void setAttribute(String name, Object value) {
		this.session.setAttribute(name, value);
	}

	public void putValue(String name, Object value) {
		this.session.putValue(name, value);
	}

	public void removeAttribute(String name) {
		this.session.removeAttribute(name);
	}

	public void removeValue(String name) {
		this.session.removeValue(name);
	}

	public void invalidate() {
		this.session.invalidate();
	}

	public boolean isNew() {
		return this.session.isNew();
	}

}
