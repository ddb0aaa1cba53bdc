/*
 * Drives /appManage.do as the admin user root and checks the effects on the running apps. Reload
 * and reInit give an app a new Spring context, and check reloads it only when its config changed.
 * An add of a prepared folder makes a new app valid. Guests, other users, unknown types and
 * unknown apps change nothing. The answer "ok:" plus the type comes back before a reload finishes,
 * so waitReloaded polls for the new context.
 */
package com.solrifen.emap.pedestal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.pedestal.app.EmapAppStatus;
import com.solrifen.emap.pedestal.app.IEmapApp;

public class AppManageServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	/** Asks /appManage.do as the sign-in app's admin user (apps/emapAuth/config/users.properties). */
	static String manage(String query) throws Exception {
		return EmapServer.get("/appManage.do?" + query, "root:root-pw");
	}

	/** Waits until the app has a new Spring context (it was reloaded) and is valid again. */
	static IEmapApp waitReloaded(String name, ApplicationContext old) throws Exception {
		// The deadline is 60 s, polled every 100 ms. The wait ends once the app exists, is VALID
		// and its Spring context is not the old one. With old null, any non-null context passes;
		// for example, the added app right after reInit.
		long end = System.currentTimeMillis() + 60000L;
		IEmapApp app = AppManager.getInstance().getApp(name);
		while (app == null || app.getStatus() != EmapAppStatus.VALID || app.getSpring() == old) {
			assertTrue("app " + name + " not reloaded", System.currentTimeMillis() < end);
			Thread.sleep(100L);
			app = AppManager.getInstance().getApp(name);
		}
		return app;
	}

	private static ApplicationContext demoSpring() {
		return AppManager.getInstance().getApp("demo").getSpring();
	}

	@Test
	public void managerReloadsAnAppWhichServesAgain() throws Exception {
		ApplicationContext old = demoSpring();
		assertEquals("200\nok:reload", manage("type=reload&apps=demo"));
		waitReloaded("demo", old);
		// The reloaded app must still answer its i18n messages.
		String r = EmapServer.get("/i18n.do?appName=demo");
		assertTrue(r, r.contains("demo.title"));
	}

	@Test
	public void guestAndOtherUsersAreRefused() throws Exception {
		ApplicationContext old = demoSpring();
		// A refused request still answers 200, with the body "fail".
		assertEquals("200\nfail", EmapServer.get("/appManage.do?type=reload&apps=demo"));
		assertEquals("200\nfail", EmapServer.get("/appManage.do?type=reload&apps=demo", "ann:ann-pw"));
		// The 1.5 s pause gives a reload that was wrongly started time to swap the context before
		// the check.
		Thread.sleep(1500L);
		assertSame(old, demoSpring());
	}

	@Test
	public void checkReloadsOnlyAnAppWhoseConfigChanged() throws Exception {
		ApplicationContext old = demoSpring();
		assertEquals("200\nok:check", manage("type=check&apps=demo"));
		Thread.sleep(1500L);
		assertSame(old, demoSpring());
		File i18n = new File(EmapServer.getAppRoot(), "demo/config/i18n.xml");
		// A time 2 s in the future makes i18n.xml newer than whatever the app last loaded, so
		// check counts the config as changed.
		assertTrue(i18n.setLastModified(System.currentTimeMillis() + 2000L));
		assertEquals("200\nok:check", manage("type=check&apps=demo"));
		waitReloaded("demo", old);
	}

	@Test
	public void unknownTypeOrAppChangesNothing() throws Exception {
		ApplicationContext old = demoSpring();
		// An unknown type is still echoed as "ok:foo"; the next assertion shows an unknown app
		// name is answered the same way.
		assertEquals("200\nok:foo", manage("type=foo&apps=demo"));
		assertEquals("200\nok:reload", manage("type=reload&apps=noSuchApp"));
		Thread.sleep(1500L);
		assertSame(old, demoSpring());
	}

	@Test
	public void addStartsANewAppAndReInitRestartsAllApps() throws Exception {
		File dir = new File(EmapServer.getAppRoot(), "added");
		// Both assertions fail if the folder already exists, so the app "added" has to be new to
		// this run.
		assertTrue(new File(dir, "config").mkdirs());
		// The EMAP_APP file marks the folder as an app for the add.
		assertTrue(new File(dir, "EMAP_APP").createNewFile());
		assertEquals("200\nok:add", manage("type=add&apps=added"));
		assertEquals(EmapAppStatus.VALID, AppManager.getInstance().getApp("added").getStatus());

		ApplicationContext old = demoSpring();
		assertEquals("200\nok:reInit", manage("type=reInit"));
		IEmapApp demo = waitReloaded("demo", old);
		assertNotSame(old, demo.getSpring());
		// Passing null as the old context accepts any valid context of "added" after the restart.
		waitReloaded("added", null);
		String r = EmapServer.get("/i18n.do?appName=demo");
		assertTrue(r, r.contains("demo.title"));
	}
}
