/*
 * Reads the demo app's context after startup and checks what the model rules built from its
 * configs. These include page permission levels and versions, the func role derived from a version
 * 2 page, the roles from the permission config, the guest role, and data model item attributes and
 * keys. The helpers realRole and paths look up roles and list their action paths in sorted order.
 */
package com.solrifen.emap.model2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.auth.FunctionInfo;
import com.solrifen.emap.auth.PermissionLevel;
import com.solrifen.emap.auth.RoleType;
import com.solrifen.emap.model2.container.DataModelContainer;
import com.solrifen.emap.model2.container.RoleContainer;
import com.solrifen.emap.pedestal.app.IEmapAppContext;
import com.solrifen.emap.pedestal.core.AppManager;

/**
 * What the model rules (page_rules, model_rules, role_rules over common_rules) make of the demo app's configs.
 */
public class ModelRulesTest {

	private static IEmapAppContext ctx;

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
		ctx = AppManager.getInstance().getApp("demo").getAppContext();
	}

	@Test
	public void pagesGetTheirPermissionLevelAndFuncRoles() {
		assertEquals(PermissionLevel.NONE, ctx.getPage("x/p").getPage().getPermissionLevel());
		IEmapPage admin = ctx.getPage("x/admin").getPage();
		assertEquals(PermissionLevel.NEED_PERMISSION, admin.getPermissionLevel());
		// Version 2 is what turns the page's func into a real role, checked just below.
		assertEquals(2, admin.getVersion());
		assertEquals("admin/rename.do", admin.getAction("rename").getPath());
		// a version 2 page's func becomes a real role over the paths of its actions
		RoleContainer edit = realRole("edit");
		assertEquals(RoleType.FUNC, edit.getRoleType());
		// The four action paths of the admin page make up the edit role, listed in sorted order.
		assertEquals("[/sys/demo/x/admin/add.do, /sys/demo/x/admin/delete.do, /sys/demo/x/admin/modify.do, "
				+ "/sys/demo/x/admin/rename.do]", paths(edit).toString());
	}

	@Test
	public void permissionConfigGivesPrefixedRolesTheGuestRoleAndTheDefaultLevel() {
		assertEquals(PermissionLevel.NEED_LOGIN, ctx.getDefaultPermissionLevel());
		RoleContainer editor = realRole("demo-editor");
		assertEquals("Edits the demo items", editor.getRoleName());
		assertTrue(paths(editor).contains("/sys/demo/x/admin/modify.do"));
		RoleContainer guest = ctx.getDefineRole("emap.special.role.guest");
		// Guests get only the public page and its query action.
		assertEquals("[/sys/demo/x/p.do, /sys/demo/x/p/query.do]", paths(guest).toString());
	}

	@Test
	public void dataModelItemsGetTypedAttributesAndKeys() {
		DataModelContainer c = ctx.getDataModel("t_demo_item");
		assertArrayEquals(new String[]{"ID"}, c.getKeyNames());
		IEmapModel model = c.getModel();
		assertTrue(model.getItem("ID").isKey());
		assertTrue(model.getItem("NAME").isRequired());
		assertEquals(50, model.getItem("NAME").getDataSize());
		// AMOUNT has a data size of -1, unlike NAME, which has 50.
		assertEquals(-1, model.getItem("AMOUNT").getDataSize());
		// Index 2 is the third item, AMOUNT.
		assertEquals("Amount", model.getItem(2).getCaption());
	}

	/**
	 * Finds a real role by id, and fails the test with an AssertionError when no role matches.
	 */
	private static RoleContainer realRole(String id) {
		for (RoleContainer r : ctx.getRealRoles()) {
			if (r.getRoleId().equals(id)) {
				return r;
			}
		}
		throw new AssertionError("no real role " + id);
	}

	/**
	 * Fails on a null role, and sorts the paths so the string comparisons do not depend on the
	 * role's own order.
	 */
	private static List<String> paths(RoleContainer role) {
		assertNotNull(role);
		List<String> r = new ArrayList<String>();
		for (FunctionInfo f : role.getFunctionInfos()) {
			r.add(f.getPath());
		}
		java.util.Collections.sort(r);
		return r;
	}
}
