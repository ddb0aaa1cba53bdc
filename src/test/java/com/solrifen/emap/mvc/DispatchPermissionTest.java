package com.solrifen.emap.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.FunctionInfo;
import com.solrifen.emap.auth.IAuthContext;
import com.solrifen.emap.auth.IRole;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.auth.PermissionLevel;
import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.model2.container.RoleContainer;
import com.solrifen.emap.pedestal.app.IEmapAppContext;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.model.AppData;

/**
 * Job 3: EmapDispatcherServlet asks the auth context (the plug-in an auth product sets with
 * AuthTool.setAuthContext; none ships with the platform) whether the request may pass: a guest who may not is
 * sent to the login page, anyone else gets 403. The context here decides from the demo app's config: the
 * page's permissionLevel, the guest paths and the roles of config/permission.xml.
 */
public class DispatchPermissionTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
		AuthTool.setAuthContext(new ConfigAuthContext());
	}

	@AfterClass
	public static void end() {
		AuthTool.setAuthContext(null);
	}

	@Test
	public void guestIsSentToLoginOnAProtectedPage() throws Exception {
		String r = EmapServer.get("/sys/demo/x/admin.do");
		assertEquals("302", r.substring(0, 3));
	}

	@Test
	public void userWithoutTheRoleIsRefusedAndWithItPasses() throws Exception {
		assertEquals("403", EmapServer.request("GET", "/sys/demo/x/admin.do?*json=1", null, "demoUser=bob:").substring(0, 3));
		String r = EmapServer.request("GET", "/sys/demo/x/admin.do?*json=1", null, "demoUser=ann:demo-editor");
		assertTrue(r, r.startsWith("200\n{\"models\":"));
	}

	@Test
	public void guestPassesOnAnOpenPageAndItsAction() throws Exception {
		assertTrue(EmapServer.get("/sys/demo/x/p.do?*json=1").startsWith("200\n{\"models\":"));
		assertTrue(EmapServer.get("/sys/demo/x/p/query.do?pageSize=1&pageNumber=1").startsWith("200\n{\"code\":\"0\""));
	}

	/** Users come from the cookie demoUser=NAME:ROLE (none: a guest). */
	static class ConfigAuthContext implements IAuthContext {

		@Override
		public IUser currentUser(boolean needException, AppData appData) {
			HttpServletRequest req = appData.getHttpServletRequest();
			String value = null;
			if (req != null && req.getCookies() != null) {
				for (Cookie c : req.getCookies()) {
					value = "demoUser".equals(c.getName()) ? c.getValue() : value;
				}
			}
			final String name = value == null ? "guest" : value.substring(0, value.indexOf(':'));
			final String role = value == null ? "" : value.substring(value.indexOf(':') + 1);
			final boolean guest = value == null;
			return (IUser) Proxy.newProxyInstance(IUser.class.getClassLoader(), new Class<?>[]{IUser.class},
					(proxy, m, args) -> {
						switch (m.getName()) {
						case "isGuest": return guest;
						case "getRoleId": return role;
						case "getId": case "getUserId": case "getUserName": return name;
						default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
						}
					});
		}

		@Override
		public boolean hasPermission(String path, AppData appData) {
			IEmapPage page = PageInfoTool.getCurrentPage();
			PermissionLevel level = page == null ? PermissionLevel.NONE : page.getPermissionLevel();
			IUser user = this.currentUser(false, appData);
			IEmapAppContext ctx = AppManager.currentApp().getAppContext();
			if (level == PermissionLevel.NONE || hasPath(ctx.getDefineRole("emap.special.role.guest"), path)) {
				return true;
			}
			if (user.isGuest()) {
				return false;
			}
			if (level == PermissionLevel.NEED_LOGIN) {
				return true;
			}
			for (RoleContainer role : ctx.getRealRoles()) {
				if (role.getRoleId().equals(user.getRoleId()) && hasPath(role, path)) {
					return true;
				}
			}
			return false;
		}

		private static boolean hasPath(RoleContainer role, String path) {
			if (role != null) {
				for (FunctionInfo f : role.getFunctionInfos()) {
					if (path.equals(f.getPath())) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public void gotoLoginPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.sendRedirect("/login.do");
		}

		@Override
		public boolean isAdmin(AppData appData) {
			return false;
		}

		@Override
		public DataInfo getDataInfo(DataInfo refDataInfo, IUser user) {
			return null;
		}

		@Override
		public IRole getRole(String name) {
			return null;
		}

		@Override
		public void updateUser(IUser user) {
		}

		@Override
		public boolean logout(HttpServletRequest req, HttpServletResponse resp) {
			return false;
		}

		@Override
		public String getRoleFromCampusphere(IUser user, HttpServletRequest req) {
			return null;
		}
	}
}
