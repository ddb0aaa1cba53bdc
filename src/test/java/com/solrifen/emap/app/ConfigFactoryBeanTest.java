/*
 * Checks that ConfigFactoryBean, when created while the demo app is current, yields a Properties
 * view of that app's config. The view reflects later changes, resolves ${...} references and
 * rejects writes. The test adds two settings and removes them again, because the demo app is
 * shared with the other test classes.
 */
package com.solrifen.emap.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

public class ConfigFactoryBeanTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	/** Made while an app runs (as in its spring.xml), the bean reads that app's settings, live and resolved. */
	@Test
	public void propertiesShowTheCurrentAppsSettings() throws Exception {
		IEmapApp demo = AppManager.getInstance().getApp("demo");
		// The bean is created inside AppManager.call, so it is bound to the demo app rather than
		// to whatever app the test thread has.
		Properties props = AppManager.call(demo, () -> new ConfigFactoryBean().getObject());
		// The settings are added after props was obtained, so the assertions below only pass if
		// props reads the config live and not from a copy.
		demo.getConfig().setProperty("cfb.test.part", "x");
		demo.getConfig().setProperty("cfb.test.name", "demo-${cfb.test.part}");
		try {
			// ${cfb.test.part} resolves to "x", so "demo-${cfb.test.part}" reads as "demo-x".
			assertEquals("demo-x", props.getProperty("cfb.test.name"));
			assertEquals("demo-x", props.get("cfb.test.name"));
			assertTrue(props.containsKey("cfb.test.part"));
			assertTrue(props.stringPropertyNames().contains("cfb.test.name"));
			// A key that is missing falls back to the supplied default, as with any Properties.
			assertEquals("none", props.getProperty("cfb.test.other", "none"));
			try {
				props.put("cfb.test.part", "y");
				fail("the app config properties are read only");
			} catch (UnsupportedOperationException ex) {
				// The failed put must leave the setting as it was.
				assertEquals("x", props.getProperty("cfb.test.part"));
			}
		} finally {
			// This runs in finally, so a failed assertion still leaves the demo config unchanged
			// for other tests.
			demo.getConfig().removeProperty("cfb.test.name");
			demo.getConfig().removeProperty("cfb.test.part");
		}
		// The removal shows through the same props object, which confirms the live view once more.
		assertNull(props.getProperty("cfb.test.name"));
	}
}
