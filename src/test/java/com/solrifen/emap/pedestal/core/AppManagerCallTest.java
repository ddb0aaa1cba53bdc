/*
 * Checks that AppManager.call runs a callback inside the named app and then restores the caller.
 * Inside the call, the context class loader is the app's loader, and currentApp reports the app,
 * also across a nested call to another app. After the call returns or throws, the thread has no
 * current app again and has its old class loader. An unknown app name raises
 * IllegalArgumentException, and an exception from the callback reaches the caller unchanged.
 */
package com.solrifen.emap.pedestal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.pedestal.app.IEmapApp;

public class AppManagerCallTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	@Test
	public void callRunsInTheTargetApp() {
		final IEmapApp demo = AppManager.getInstance().getApp("demo");
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		String r = AppManager.call("demo", () -> {
			// During the call, the thread's context class loader is the app's own.
			assertSame(demo.getClassLoader(), Thread.currentThread().getContextClassLoader());
			// a nested call to another app comes back to this one
			String inner = AppManager.call("ROOT", () -> AppManager.currentApp().getName());
			// After the nested ROOT call returns, the current app is demo again, giving
			// "demo/ROOT".
			return AppManager.currentApp().getName() + "/" + inner;
		});
		assertEquals("demo/ROOT", r);
		// The test thread had no app before, and none is left bound after the call.
		assertNull(AppManager.currentExistsApp());
		assertSame(before, Thread.currentThread().getContextClassLoader());
	}

	@Test
	public void failuresLeaveTheCallerInItsApp() {
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		try {
			AppManager.call("noSuchApp", () -> "x");
			fail();
		} catch (IllegalArgumentException ex) {
			// the app isn't there
		}
		IllegalStateException thrown = new IllegalStateException("boom");
		try {
			AppManager.call("demo", () -> {
				throw thrown;
			});
			fail();
		} catch (IllegalStateException ex) {
			// It is the very instance thrown, not a wrapper around it.
			assertSame(thrown, ex);
		}
		assertNull(AppManager.currentExistsApp());
		assertSame(before, Thread.currentThread().getContextClassLoader());
	}
}
