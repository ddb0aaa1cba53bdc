/*
 * Triggers a re-initialisation of the platform base through the app-manage service, then waits
 * until the demo app is served again. A proxy request supplies only type=reInitBase, and the call
 * runs on a separate thread under an admin CurrentThread context. The test then polls a demo page.
 * It compares the old and new base objects and their class loaders, and checks that the old loader
 * is listed as released. A final data query proves the new base serves app data.
 */
package com.solrifen.emap.core;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.mvc.CurrentThread;
import com.solrifen.emap.pedestal.core.AppManageService;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.model.AppData;

/**
 * /appManage.do?type=reInitBase (Tool.reInitEmapBase): the base is destroyed and a new one, on a fresh copy of
 * the platform's classes, serves the apps again. Runs in a JVM of its own (see pom.xml): it replaces the base.
 */
public class ReInitBaseTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	@Test
	public void reInitBaseStartsANewBaseThatServesTheApps() throws Exception {
		IEmapBase old = Tool.getEmapBase();
		// The service bean comes from the root app's Spring context, looked up before the base is
		// replaced.
		final AppManageService service = (AppManageService) AppManager.getRootApp().getSpring()
				.getBean(AppManageService.BEAN_ID);
		// Only getParameter answers: "type" gives "reInitBase" and any other name gives null.
		// Every other request method returns null.
		final HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> "getParameter".equals(m.getName())
						? Collections.singletonMap("type", "reInitBase").get(args[0]) : null);
		Thread t = new Thread(() -> {
			// The admin context is set on this thread only and is cleared in finally, so nothing
			// is left behind on it.
			CurrentThread.initAdmin(AppData.getCurrentData());
			try {
				((Callable<String>) () -> service.manageApp(req)).call();
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			} finally {
				CurrentThread.clear();
			}
		});
		t.start();
		// join waits at most 60 s; the polling below decides whether the re-init succeeded.
		t.join(60000L);

		long end = System.currentTimeMillis() + 120000L;
		String r = "";
		// The loop ends only when the page returns its models JSON and at least one released class
		// loader is recorded. It fails after 120 s and polls every 300 ms.
		while (!r.startsWith("200\n{\"models\":") || Tool.getReleasedClassLoaderMap().isEmpty()) {
			assertTrue("not served again: " + r, System.currentTimeMillis() < end);
			Thread.sleep(300L);
			r = EmapServer.get("/sys/demo/x/p.do?*json=1");
		}
		IEmapBase now = Tool.getEmapBase();
		assertNotSame(old, now);
		// A new base must run on a different class loader, and the old loader must be the one
		// recorded as released.
		assertNotSame(old.getClassLoader(), now.getClassLoader());
		assertTrue(Tool.getReleasedClassLoaderMap().containsKey(old.getClassLoader()));
		// The query must return code "0" with the demo row "apple" from the new base.
		String rows = EmapServer.get("/sys/demo/x/p/query.do?pageSize=10&pageNumber=1");
		assertTrue(rows, rows.startsWith("200\n{\"code\":\"0\"") && rows.contains("apple"));
	}
}
