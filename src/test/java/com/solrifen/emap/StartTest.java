/*
 * Starts the shared server and checks that the engine finished initializing, that the demo app
 * loaded as valid, and that a request to the demo app's i18n path answers with a JSON body.
 */
package com.solrifen.emap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.pedestal.app.EmapAppStatus;
import com.solrifen.emap.pedestal.core.AppManager;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	@Test
	public void engineInitializesAndLoadsTheApps() throws Exception {
		assertTrue(EmapEngine.hasInitialized());
		assertEquals(EmapAppStatus.VALID, AppManager.getInstance().getApp("demo").getStatus());
		String r = EmapServer.get("/i18n.do?appName=demo");
		// The response string is the status, a newline, then the body, so a prefix of "200\n{"
		// means status 200 and a body that opens as a JSON object.
		assertTrue(r, r.startsWith("200\n{"));
	}
}
