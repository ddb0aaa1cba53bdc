/*
 * Checks ServletContextSimulation and RequestWrapper against dynamic-proxy fakes of the servlet
 * API. The simulation adds its own context path, init parameters, attributes and MIME types, and
 * falls back to the base context for everything it lacks. The wrapper reports the simulated
 * context path and wraps the session so that it points to the simulation. Wrapping a wrapper
 * unwraps to the first request.
 */
package com.solrifen.emap.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** A request run against a simulated context: RequestWrapper, SessionWrapper and ServletContextSimulation. */
public class RequestWrapperTest {

	/**
	 * Each fake answers from the map: first the key "method:firstArg", then the bare method name,
	 * otherwise null. For example, getInitParameter("own") looks up "getInitParameter:own".
	 */
	private static <T> T fake(Class<T> type, Map<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(RequestWrapperTest.class.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> {
					String key = method.getName() + (args == null ? "" : ":" + args[0]);
					return answers.containsKey(key) ? answers.get(key) : answers.get(method.getName());
				}));
	}

	@Test
	public void wrappedRequestSeesTheSimulatedContext() {
		Map<String, Object> baseAnswers = new HashMap<String, Object>();
		baseAnswers.put("getContextPath", "/web");
		baseAnswers.put("getInitParameter:shared", "base");
		baseAnswers.put("getInitParameter:own", "base");
		baseAnswers.put("getAttribute:a", "base-a");
		baseAnswers.put("getAttribute:b", "base-b");
		baseAnswers.put("getMimeType:x.txt", "text/plain");
		ServletContext base = fake(ServletContext.class, baseAnswers);
		// The simulation's own init parameters are only {own=sim}; "shared" has to come from the
		// base.
		ServletContextSimulation sim = new ServletContextSimulation(base, Collections.singletonMap("own", "sim"));
		sim.setContextPath("app1");
		sim.setAttribute("a", "sim-a");
		sim.addMimeType("emap", "application/x-emap");

		// The base path "/web" and the set path "app1" join to "/web/app1"; setting null below
		// falls back to "/web".
		assertEquals("/web/app1", sim.getContextPath());
		assertEquals("sim", sim.getInitParameter("own"));
		assertEquals("base", sim.getInitParameter("shared"));
		assertEquals("sim-a", sim.getAttribute("a"));
		assertEquals("base-b", sim.getAttribute("b"));
		// ".emap" resolves by the added type, while "x.txt" is not known to the simulation and is
		// answered by the base.
		assertEquals("application/x-emap", sim.getMimeType("/p/y.emap"));
		assertEquals("text/plain", sim.getMimeType("x.txt"));
		sim.setContextPath(null);
		assertEquals("/web", sim.getContextPath());
		sim.setContextPath("app1");

		Map<String, Object> reqAnswers = new HashMap<String, Object>();
		reqAnswers.put("getContextPath", "/web");
		reqAnswers.put("getSession", fake(HttpSession.class, Collections.<String, Object>singletonMap("getId", "S1")));
		// The key is present with a null value, so getSession(false) answers null instead of
		// falling back to the "getSession" entry.
		reqAnswers.put("getSession:false", null);
		HttpServletRequest req = fake(HttpServletRequest.class, reqAnswers);
		RequestWrapper wrapper = new RequestWrapper(req, sim);
		assertEquals("/web/app1", wrapper.getContextPath());
		assertNull(wrapper.getSession(false));
		HttpSession session = wrapper.getSession();
		assertEquals("S1", session.getId());
		// The session handed out points to the simulation, not to the base context.
		assertSame(sim, session.getServletContext());
		// Once created, the session is kept by the wrapper, even though the fake request still
		// answers null to getSession(false).
		assertSame(session, wrapper.getSession(false));
		// wrapping a wrapper wraps the original request
		assertSame(req, new RequestWrapper(wrapper, base).getRequest());
	}
}
