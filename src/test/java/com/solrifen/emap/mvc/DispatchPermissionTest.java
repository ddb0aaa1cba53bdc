package com.solrifen.emap.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;

/**
 * EmapDispatcherServlet asks the auth context whether the request may pass: a guest who may not is sent to
 * the login page, anyone else gets 403. The context is the sign-in sys app's (apps/emapAuth): its users sign in
 * by HTTP Basic; it decides from the demo app's config: the page's permissionLevel, the guest paths and the roles
 * of config/permission.xml.
 */
public class DispatchPermissionTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	@Test
	public void guestIsSentToLoginOnAProtectedPage() throws Exception {
		// Only the status is checked: a guest on a protected page gets 401, the sign-in app's
		// Basic challenge.
		String r = EmapServer.get("/sys/demo/x/admin.do");
		assertEquals("401", r.substring(0, 3));
	}

	@Test
	public void userWithoutTheRoleIsRefusedAndWithItPasses() throws Exception {
		// bob signs in but lacks the page's role, so he gets 403. ann has the role and gets the
		// meta.
		assertEquals("403", EmapServer.get("/sys/demo/x/admin.do?*json=1", "bob:bob-pw").substring(0, 3));
		String r = EmapServer.get("/sys/demo/x/admin.do?*json=1", "ann:ann-pw");
		assertTrue(r, r.startsWith("200\n{\"models\":"));
	}

	@Test
	public void guestPassesOnAnOpenPageAndItsAction() throws Exception {
		assertTrue(EmapServer.get("/sys/demo/x/p.do?*json=1").startsWith("200\n{\"models\":"));
		// The guest path covers the page's query action as well as the page.
		assertTrue(EmapServer.get("/sys/demo/x/p/query.do?pageSize=1&pageNumber=1").startsWith("200\n{\"code\":\"0\""));
	}
}
