/*
 * Stands in for a ServletContext by layering local overrides over a real one. Attributes, init
 * parameters, MIME types and the context path are checked locally first and fall back to
 * baseContext, while the remaining methods forward to it unchanged. Attribute writes and removals
 * touch only the local cache, never the base context. Name enumerations merge both sources into a
 * set, so a name present in both appears once and order is not kept.
 */
package com.solrifen.emap.servlet;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

import self.micromagic.util.StringTool;

/**
 * 用于模拟ServletContext的实现类，通过包装原始的ServletContext，提供自定义的初始参数及属性。
 *
 **/
public class ServletContextSimulation implements ServletContext {

	/**
	 * A key here hides the same key in baseContext for getAttribute.
	 */
	private final Map<String, Object> attrCache = new HashMap<String, Object>();
	/**
	 * Optional overrides, kept by reference; null means none.
	 */
	private final Map<String, String> initParams;
	private final ServletContext baseContext;
	/**
	 * Created by the first addMimeType call; until then getMimeType treats it as having no
	 * overrides.
	 */
	private Map<String, String> mimeTypes;
	/**
	 * Full overriding path built by setContextPath; null means the base path is used.
	 */
	private String contextPath;

	public ServletContextSimulation(ServletContext baseContext) {
		this(baseContext, null);
	}

	public ServletContextSimulation(ServletContext baseContext, Map<String, String> initParams) {
		this.baseContext = baseContext;
		this.initParams = initParams;
	}

	public Object getAttribute(String name) {
		Object obj = attrCache.get(name);
		return obj == null ? baseContext.getAttribute(name) : obj;
	}

	public Enumeration getAttributeNames() {
		// With no base names only the local names are returned; with no local names the base
		// enumeration is returned as is; otherwise both are copied into a HashSet.
		Enumeration e = baseContext.getAttributeNames();
		if (e == null || !e.hasMoreElements()) {
			return Collections.enumeration(attrCache.keySet());
		}
		if (attrCache.isEmpty()) {
			return e;
		}
		Set tmp = new HashSet();
		while (e.hasMoreElements()) {
			tmp.add(e.nextElement());
		}
		tmp.addAll(attrCache.keySet());
		return Collections.enumeration(tmp);
	}

	public void removeAttribute(String name) {
		// Only the local entry is removed; a base attribute of the same name becomes visible
		// again.
		attrCache.remove(name);
	}

	public void setAttribute(String name, Object value) {
		// This never reaches baseContext; storing null makes getAttribute fall back to the base
		// value while the name stays listed locally.
		attrCache.put(name, value);
	}

	/**
	 * 设置模拟的context path。
	 */
	public void setContextPath(String path) {
		// A path StringTool.isEmpty reports as empty clears the override, so getContextPath
		// reverts to the base path.
		if (StringTool.isEmpty(path)) {
			this.contextPath = null;
			return;
		}
		// The base path is read once here, so a later change to it is not reflected until
		// setContextPath runs again.
		this.contextPath = baseContext.getContextPath().concat(StringTool.checkBegin(path, "/"));
	}

	public String getContextPath() {
		String tmp = this.contextPath;
		// The field is read into a local once so that a concurrent setContextPath cannot change it
		// between the null check and the return.
		return tmp != null ? tmp : baseContext.getContextPath();
	}

	/**
	 * 添加模拟的mime类型。
	 */
	public synchronized void addMimeType(String extName, String type) {
		// The lock keeps two first calls from each creating a map and losing one call's entry.
		if (this.mimeTypes == null) {
			this.mimeTypes = new HashMap<String, String>();
		}
		// Keys are extensions without the dot, matching what getMimeType extracts, for example
		// "pdf" and not ".pdf".
		this.mimeTypes.put(extName,type);
	}

	public String getMimeType(String file) {
		if (!StringTool.isEmpty(file) && this.mimeTypes != null) {
			// The text after the last dot is used, so "a.tar.gz" looks up "gz". A name without a
			// dot, or an extension with no override, falls back to baseContext.
			int index = file.lastIndexOf('.');
			if (index != -1) {
				String mimeType = this.mimeTypes.get(file.substring(index + 1));
				if (mimeType != null) {
					return mimeType;
				}
			}
		}
		return baseContext.getMimeType(file);
	}

	/**
	 * Resource, dispatcher and path lookups are not overridden and go straight to baseContext.
	 */
	public String getRealPath(String path) {
		return baseContext.getRealPath(path);
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return baseContext.getNamedDispatcher(name);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return baseContext.getRequestDispatcher(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		return baseContext.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		return baseContext.getResourceAsStream(path);
	}

	public Set getResourcePaths(String path) {
		return baseContext.getResourcePaths(path);
	}

	public ServletContext getContext(String uripath) {
		return baseContext.getContext(uripath);
	}

	public String getInitParameter(String name) {
		// The local value wins; a missing or null local value falls back to the base, so an
		// override cannot hide a base parameter by mapping it to null.
		if (initParams != null) {
			String r = this.initParams.get(name);
			if (r != null) {
				return r;
			}
		}
		return baseContext.getInitParameter(name);
	}

	public Enumeration<String> getInitParameterNames() {
		// Same merge as getAttributeNames, with an added branch that returns an empty enumeration
		// when neither source has names.
		Enumeration e = baseContext.getInitParameterNames();
		if (e == null || !e.hasMoreElements()) {
			if (initParams == null) {
				return Collections.enumeration(Collections.<String>emptyList());
			}
			return Collections.enumeration(initParams.keySet());
		}
		if (initParams == null) {
			return e;
		}
		Set tmp = new HashSet();
		while (e.hasMoreElements()) {
			tmp.add(e.nextElement());
		}
		tmp.addAll(initParams.keySet());
		return Collections.enumeration(tmp);
	}

	/**
	 * Version numbers and server details are those of the base context.
	 */
	public int getMajorVersion() {
		return baseContext.getMajorVersion();
	}

	public int getMinorVersion() {
		return baseContext.getMinorVersion();
	}

	public String getServerInfo() {
		return baseContext.getServerInfo();
	}

	public String getVirtualServerName() {
		return baseContext.getVirtualServerName();
	}

	public Servlet getServlet(String name) throws ServletException {
		return baseContext.getServlet(name);
	}

	public String getServletContextName() {
		return baseContext.getServletContextName();
	}

	public Enumeration getServletNames() {
		return baseContext.getServletNames();
	}

	public Enumeration getServlets() {
		return baseContext.getServlets();
	}

	public void log(Exception exception, String msg) {
		baseContext.log(exception, msg);
	}

	public void log(String message, Throwable throwable) {
		baseContext.log(message, throwable);
	}

	public void log(String msg) {
		baseContext.log(msg);
	}

	public int getEffectiveMajorVersion() {
		return baseContext.getEffectiveMajorVersion();
	}

	public int getEffectiveMinorVersion() {
		return baseContext.getEffectiveMinorVersion();
	}

	public boolean setInitParameter(String name, String value) {
		// This writes to the base context, not to initParams, so a name already overridden locally
		// keeps returning the local value.
		return baseContext.setInitParameter(name, value);
	}

	/**
	 * Servlet, filter and listener registrations act on the real context, so whatever is
	 * registered through this object goes to it.
	 */
	public ServletRegistration.Dynamic addServlet(String name, String className) {
		return baseContext.addServlet(name, className);
	}

	public ServletRegistration.Dynamic addServlet(String name, Servlet servlet) {
		return baseContext.addServlet(name, servlet);
	}

	public ServletRegistration.Dynamic addServlet(String name, Class<? extends Servlet> c) {
		return baseContext.addServlet(name, c);
	}

	public <T extends Servlet> T createServlet(Class<T> c) throws ServletException {
		return baseContext.createServlet(c);
	}

	public ServletRegistration getServletRegistration(String name) {
		return baseContext.getServletRegistration(name);
	}

	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		return baseContext.getServletRegistrations();
	}

	public FilterRegistration.Dynamic addFilter(String name, String className) {
		return baseContext.addFilter(name, className);
	}

	public FilterRegistration.Dynamic addFilter(String name, Filter filter) {
		return baseContext.addFilter(name, filter);
	}

	public FilterRegistration.Dynamic addFilter(String name, Class<? extends Filter> c) {
		return baseContext.addFilter(name, c);
	}

	public <T extends Filter> T createFilter(Class<T> c) throws ServletException {
		return baseContext.createFilter(c);
	}

	public FilterRegistration getFilterRegistration(String name) {
		return baseContext.getFilterRegistration(name);
	}

	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		return baseContext.getFilterRegistrations();
	}

	/**
	 * Session cookie and tracking settings are those of the base context.
	 */
	public SessionCookieConfig getSessionCookieConfig() {
		return baseContext.getSessionCookieConfig();
	}

	public void setSessionTrackingModes(Set<SessionTrackingMode> modes) {
		baseContext.setSessionTrackingModes(modes);
	}

	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		return baseContext.getDefaultSessionTrackingModes();
	}

	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return baseContext.getEffectiveSessionTrackingModes();
	}

	public void addListener(String className) {
		baseContext.addListener(className);
	}

	public <T extends EventListener> void addListener(T listener) {
		baseContext.addListener(listener);
	}

	public void addListener(Class<? extends EventListener> c) {
		baseContext.addListener(c);
	}

	public <T extends EventListener> T createListener(Class<T> c) throws ServletException {
		return baseContext.createListener(c);
	}

	public JspConfigDescriptor getJspConfigDescriptor() {
		return baseContext.getJspConfigDescriptor();
	}

	public ClassLoader getClassLoader() {
		return baseContext.getClassLoader();
	}

	public void declareRoles(String... roleNames) {
		baseContext.declareRoles(roleNames);
	}
}
