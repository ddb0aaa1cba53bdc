/*
 * Runs the actions of the demo app's admin page as user ann. A paged query returns rows with the
 * total count, and modify sets only the posted columns. A defined action, rename, runs its own
 * script, and an unknown action answers code 404 inside a 200 response. Tests that change a row
 * put it back in a finally block, so the two seed rows (1 apple 10, 2 pear 20) stay as every other
 * test expects them.
 */
package com.solrifen.emap.mvc;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;

/**
 * /sys/{app}/{path}/{page}/{action}.do runs the page's action (ActionProcessor) and answers {code,datas}.
 */
public class PageActionTest {

	/** the demo's editor, a user of the sign-in app (apps/emapAuth) */
	private static final String ANN = "ann:ann-pw";
	/**
	 * First page of ten rows, which holds both seed rows.
	 */
	private static final String QUERY = "/sys/demo/x/admin/query.do?pageSize=10&pageNumber=1";

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	/**
	 * Builds the exact expected query answer with pageNumber 1 and pageSize 10 fixed, so it
	 * matches only answers to QUERY-shaped requests. For example, rows(1, "{...}") describes a
	 * filtered query with a single hit.
	 */
	private static String rows(int total, String rows) {
		return "200\n{\"code\":\"0\",\"datas\":{\"query\":{\"totalCount\":" + total + ",\"pageNumber\":1,\"pageSize\":10,"
				+ "\"rows\":[" + rows + "]}}}";
	}

	@Test
	public void queryReturnsTheRowsAndModifyChangesOne() throws Exception {
		// Page 2 with size 1 below skips apple and returns only pear, while totalCount stays 2.
		assertEquals(rows(2, "{\"ID\":1,\"NAME\":\"apple\",\"AMOUNT\":10},{\"ID\":2,\"NAME\":\"pear\",\"AMOUNT\":20}"),
				EmapServer.get(QUERY, ANN));
		// a page of the rows, with the count of all that match
		assertEquals("200\n{\"code\":\"0\",\"datas\":{\"query\":{\"totalCount\":2,\"pageNumber\":2,\"pageSize\":1,"
				+ "\"rows\":[{\"ID\":2,\"NAME\":\"pear\",\"AMOUNT\":20}]}}}",
				EmapServer.get("/sys/demo/x/admin/query.do?pageSize=1&pageNumber=2", ANN));
		try {
			// only the given columns are set (the others are dynamic parameters left out)
			assertEquals("200\n{\"code\":\"0\",\"datas\":{\"modify\":1}}",
					EmapServer.post("/sys/demo/x/admin/modify.do", "ID=2&NAME=plum", ANN));
			assertEquals(rows(2, "{\"ID\":1,\"NAME\":\"apple\",\"AMOUNT\":10},{\"ID\":2,\"NAME\":\"plum\",\"AMOUNT\":20}"),
					EmapServer.get(QUERY, ANN));
		} finally {
			// All three columns are posted back, so row 2 is restored to pear/20 even when an
			// assertion above fails.
			EmapServer.post("/sys/demo/x/admin/modify.do", "ID=2&NAME=pear&AMOUNT=20", ANN);
		}
	}

	@Test
	public void queryConditionsComeFromTheGivenParams() throws Exception {
		// The extra AMOUNT=20 parameter becomes a condition: only pear matches, so totalCount is
		// 1.
		assertEquals(rows(1, "{\"ID\":2,\"NAME\":\"pear\",\"AMOUNT\":20}"), EmapServer.get(QUERY + "&AMOUNT=20", ANN));
	}

	@Test
	public void defineActionRunsItsOwnScript() throws Exception {
		try {
			assertEquals("200\n{\"code\":\"0\",\"datas\":{\"rename\":1}}",
					EmapServer.post("/sys/demo/x/admin/rename.do", "ID=1&NAME=fig", ANN));
			// ID=1 narrows the query to the renamed row.
			assertEquals(rows(1, "{\"ID\":1,\"NAME\":\"fig\",\"AMOUNT\":10}"), EmapServer.get(QUERY + "&ID=1", ANN));
		} finally {
			EmapServer.post("/sys/demo/x/admin/rename.do", "ID=1&NAME=apple", ANN);
		}
	}

	@Test
	public void unknownActionAnswersCode404() throws Exception {
		// This request is sent without credentials to the open page p. Unlike an unknown page, an
		// unknown action still gets HTTP 200, and the miss shows only in the code field.
		assertEquals("200\n{\"code\":\"404\"}", EmapServer.get("/sys/demo/x/p/nothing.do"));
	}
}
