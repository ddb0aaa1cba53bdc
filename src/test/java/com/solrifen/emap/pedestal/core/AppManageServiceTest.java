package com.solrifen.emap.pedestal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.mvc.CurrentThread;
import com.solrifen.emap.pedestal.app.EmapAppStatus;
import com.solrifen.emap.pedestal.app.IEmapApp;

import self.micromagic.eterna.model.AppData;

public class AppManageServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	/** Calls /appManage.do's handler on a fresh thread whose user is the platform's admin (or the given user). */
	static String manage(final String user, String... params) throws Exception {
		final Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		final HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(
				AppManageServiceTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, m, args) -> "getParameter".equals(m.getName()) ? map.get(args[0]) : null);
		final AppManageService service = (AppManageService) AppManager.getRootApp().getSpring()
				.getBean(AppManageService.BEAN_ID);
		final String[] result = new String[1];
		Thread t = new Thread(() -> {
			CurrentThread.initAdmin(AppData.getCurrentData());
			Callable<String> call = () -> service.manageApp(req);
			try {
				result[0] = user == null ? call.call() : CurrentThread.changeUserInvoke(user, user, null, call);
			} catch (Exception ex) {
				result[0] = ex.toString();
			} finally {
				CurrentThread.clear();
			}
		});
		t.start();
		t.join(120000L);
		return result[0];
	}

	/** Waits until the app has a new Spring context (it was reloaded) and is valid again. */
	static IEmapApp waitReloaded(String name, ApplicationContext old) throws Exception {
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
		assertEquals("ok:reload", manage(null, "type", "reload", "apps", "demo"));
		waitReloaded("demo", old);
		String r = EmapServer.get("/i18n.do?appName=demo");
		assertTrue(r, r.contains("demo.title"));
	}

	@Test
	public void guestAndOtherUsersAreRefused() throws Exception {
		ApplicationContext old = demoSpring();
		assertEquals("200\nfail", EmapServer.get("/appManage.do?type=reload&apps=demo"));
		assertEquals("fail", manage("bob", "type", "reload", "apps", "demo"));
		Thread.sleep(1500L);
		assertSame(old, demoSpring());
	}

	@Test
	public void checkReloadsOnlyAnAppWhoseConfigChanged() throws Exception {
		ApplicationContext old = demoSpring();
		assertEquals("ok:check", manage(null, "type", "check", "apps", "demo"));
		Thread.sleep(1500L);
		assertSame(old, demoSpring());
		File i18n = new File(EmapServer.getAppRoot(), "demo/config/i18n.xml");
		assertTrue(i18n.setLastModified(System.currentTimeMillis() + 2000L));
		assertEquals("ok:check", manage(null, "type", "check", "apps", "demo"));
		waitReloaded("demo", old);
	}

	@Test
	public void unknownTypeOrAppChangesNothing() throws Exception {
		ApplicationContext old = demoSpring();
		assertEquals("ok:foo", manage(null, "type", "foo", "apps", "demo"));
		assertEquals("ok:reload", manage(null, "type", "reload", "apps", "noSuchApp"));
		Thread.sleep(1500L);
		assertSame(old, demoSpring());
	}

	@Test
	public void addStartsANewAppAndReInitRestartsAllApps() throws Exception {
		File dir = new File(EmapServer.getAppRoot(), "added");
		assertTrue(new File(dir, "config").mkdirs());
		assertTrue(new File(dir, "EMAP_APP").createNewFile());
		assertEquals("ok:add", manage(null, "type", "add", "apps", "added"));
		assertEquals(EmapAppStatus.VALID, AppManager.getInstance().getApp("added").getStatus());

		ApplicationContext old = demoSpring();
		assertEquals("ok:reInit", manage(null, "type", "reInit"));
		IEmapApp demo = waitReloaded("demo", old);
		assertNotSame(old, demo.getSpring());
		waitReloaded("added", null);
		String r = EmapServer.get("/i18n.do?appName=demo");
		assertTrue(r, r.contains("demo.title"));
	}
}
