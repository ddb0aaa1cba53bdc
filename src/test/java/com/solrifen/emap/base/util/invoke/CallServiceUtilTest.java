/*
 * Starts the embedded server once, then calls CallServiceUtil.invoke with an app name, a bean name
 * and a method name, and checks that the call reaches that app's own context bean. The bean name
 * is looked up in each app's Spring context, so the same method name reaches different beans for
 * demo and ROOT.
 */
package com.solrifen.emap.base.util.invoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppContext;
import com.solrifen.emap.pedestal.core.AppManager;

public class CallServiceUtilTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	/** The name of the app's own IEmapAppContext bean (config/app_spring.xml, one per app context). */
	private static String contextBean(String appName) {
		// If the app's context holds no IEmapAppContext bean, the name array is empty and index 0
		// throws.
		return AppManager.getInstance().getApp(appName).getSpring().getBeanNamesForType(IEmapAppContext.class)[0];
	}

	@Test
	public void invokeCallsTheBeanOfTheNamedApp() throws Exception {
		IEmapApp demo = AppManager.getInstance().getApp("demo");
		assertSame(demo, CallServiceUtil.invoke("demo", contextBean("demo"), "getApp"));
		assertSame(AppManager.getInstance().getApp("ROOT"), CallServiceUtil.invoke("ROOT", contextBean("ROOT"), "getApp"));
		// This form passes explicit parameter types and arguments; createPageId("demo", "m", "p")
		// gives "m/p", so the app name does not show up in the id.
		assertEquals("m/p", CallServiceUtil.invoke("demo", contextBean("demo"), "createPageId",
				new Class[] {String.class, String.class, String.class}, new Object[] {"demo", "m", "p"}));
	}

	@Test
	public void boxedArgumentsFindThePrimitiveMethodByNameAndCount() throws Exception {
		// reloadPage(String, boolean): no public method takes (String, Boolean), so it is found by name and count
		assertEquals(Boolean.FALSE, CallServiceUtil.invoke("demo", contextBean("demo"), "reloadPage", "noSuchPage", Boolean.TRUE));
	}
}
