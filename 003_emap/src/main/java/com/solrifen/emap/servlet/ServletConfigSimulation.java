/*
 * Supplies a fixed servlet name, a context and an optional init-parameter map to code that expects
 * a ServletConfig. A null map acts as empty: lookups return null and the name enumeration has no
 * elements.
 */
package com.solrifen.emap.servlet;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * 用于模拟ServletConfig的实现类。
 *
 **/
public class ServletConfigSimulation implements ServletConfig {

	private final String servletName;
	private final ServletContext servletContext;
	private final Map<String, String> initParams;

	public ServletConfigSimulation(String servletName, ServletContext servletContext) {
		this(servletName, servletContext, null);
	}

	public ServletConfigSimulation(String servletName, ServletContext servletContext, Map<String, String> initParams) {
		this.servletName = servletName;
		this.servletContext = servletContext;
		// The map is kept by reference, so later changes made by the caller show up in both
		// init-parameter methods.
		this.initParams = initParams;
	}

	public String getServletName() {
		return servletName;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public String getInitParameter(String name) {
		if (initParams == null) {
			return null;
		}
		return initParams.get(name);
	}

	public Enumeration<String> getInitParameterNames() {
		Collection<String> keys;
		if (initParams == null) {
			keys = Collections.emptyList();
		} else {
			keys = initParams.keySet();
		}
		return Collections.enumeration(keys);
	}
}
