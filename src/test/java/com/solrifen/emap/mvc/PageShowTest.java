/*
 * Requests the demo app's open page p without credentials and checks how it is shown. Plain GET
 * renders its JSP, and *json returns its meta. That meta is built from the page and the
 * T_DEMO_ITEM data model, and can be wrapped as JSONP or as a window variable. A page that doesn't
 * exist gives a real HTTP 404.
 */
package com.solrifen.emap.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;

/**
 * GET /sys/{app}/{path}/{page}.do shows a page: its JSP, or its meta as JSON/JSONP with *json.
 */
public class PageShowTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	@Test
	public void pageMetaAsJsonComesFromThePageAndItsDataModel() throws Exception {
		String r = EmapServer.get("/sys/demo/x/p.do?*json=1");
		assertTrue(r, r.startsWith("200\n{\"models\":[{\"name\":\"query\",\"modelName\":\"T_DEMO_ITEM\",\"appName\":\"demo\""));
		assertTrue(r, r.contains("\"url\":\"p/query.do\""));
		// The NAME field carries its caption, required flag and size from the data model.
		assertTrue(r, r.contains("{\"name\":\"NAME\",\"dataType\":\"String\",\"caption\":\"Name\",\"required\":true,\"dataSize\":50}"));
		assertTrue(r, r.contains("{\"name\":\"item\",\"modelName\":\"T_DEMO_ITEM\""));
		// No action ran, so the meta ends with code 0 and empty datas.
		assertTrue(r, r.endsWith("\"code\":\"0\",\"datas\":{}}"));
	}

	@Test
	public void pageIsShownByItsJsp() throws Exception {
		String r = EmapServer.get("/sys/demo/x/p.do");
		assertTrue(r, r.startsWith("200\n"));
		assertTrue(r, r.contains("<h1>Demo items</h1><p>Page p, version 2.</p>"));
	}

	@Test
	public void jsonpAndVariableWrapTheMeta() throws Exception {
		String r = EmapServer.get("/sys/demo/x/p.do?*json=1&callbackFunName=cb");
		// callbackFunName wraps the meta as a call, cb(...);, while *var below assigns it to
		// window["meta"]; both end with a semicolon.
		assertTrue(r, r.startsWith("200\ncb({\"models\":") && r.endsWith("});"));
		r = EmapServer.get("/sys/demo/x/p.do?*json=1&*var=meta");
		assertTrue(r, r.startsWith("200\nwindow[\"meta\"] = {\"models\":") && r.endsWith("};"));
	}

	@Test
	public void unknownPageIsNotFound() throws Exception {
		String r = EmapServer.get("/sys/demo/x/nopage.do?*json=1");
		// A missing page fails at the HTTP level, where a missing action answers 200 with code
		// 404.
		assertEquals("404", r.substring(0, 3));
	}
}
