/*
 * Runs the add, query and delete actions that a data model gets from its script, as the demo app's
 * editor user over HTTP. Each test leaves no row with ID 9 behind.
 */
package com.solrifen.emap.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;

/**
 * The daos a data model gets from script.res (#auto lists with dynamic parameters), run as page actions.
 */
public class DataModelScriptTest {

	/** the demo's editor, a user of the sign-in app (apps/emapAuth) */
	private static final String ANN = "ann:ann-pw";
	/**
	 * ID=9 limits the query to the single row these tests add and delete.
	 */
	private static final String QUERY = "/sys/demo/x/admin/query.do?pageSize=10&pageNumber=1&ID=9";
	private static final String PAGE = "{\"totalCount\":";
	private static final String ROWS = "\"pageNumber\":1,\"pageSize\":10,\"rows\":[";

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	@Test
	public void addLeavesOutTheValuesNotGivenAndDeleteGoesByKey() throws Exception {
		try {
			// The delete is in finally, so row 9 is removed even when the query assertion fails.
			assertEquals("200\n{\"code\":\"0\",\"datas\":{\"add\":1}}",
					EmapServer.post("/sys/demo/x/admin/add.do", "ID=9&NAME=kiwi", ANN));
			// AMOUNT was not posted, so it is stored and returned as null.
			assertEquals("200\n{\"code\":\"0\",\"datas\":{\"query\":" + PAGE + "1," + ROWS
					+ "{\"ID\":9,\"NAME\":\"kiwi\",\"AMOUNT\":null}]}}}",
					EmapServer.get(QUERY, ANN));
		} finally {
			assertEquals("200\n{\"code\":\"0\",\"datas\":{\"delete\":1}}",
					EmapServer.post("/sys/demo/x/admin/delete.do", "ID=9", ANN));
		}
		assertEquals("200\n{\"code\":\"0\",\"datas\":{\"query\":" + PAGE + "0," + ROWS + "]}}}", EmapServer.get(QUERY, ANN));
	}

	@Test
	public void addWithoutARequiredValueIsRefused() throws Exception {
		String r = EmapServer.post("/sys/demo/x/admin/add.do", "ID=9", ANN);
		// The expected message is matched as two pieces on either side of its apostrophe.
		assertTrue(r, r.contains("NAME hasn") && r.contains("t setted in update T_DEMO_ITEM.value.add."));
		assertEquals("200\n{\"code\":\"0\",\"datas\":{\"query\":" + PAGE + "0," + ROWS + "]}}}", EmapServer.get(QUERY, ANN));
	}
}
