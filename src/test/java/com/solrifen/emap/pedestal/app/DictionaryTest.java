package com.solrifen.emap.pedestal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.model2.IUpdateAction;
import com.solrifen.emap.pedestal.core.AppManager;

/**
 * The demo app's dictionaries (classes/demo.dic over its table DEMO_DIC) served at /code/{table}.do and
 * /code/{table}/{type}.do.
 */
public class DictionaryTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	/** GETs a /code/ path as a page of the app asks it: the Referer names the app; returns "status\nbody". */
	static String code(String path, String app) throws Exception {
		// The Referer tells which app asks. Without it, the root app answers.
		HttpURLConnection conn = (HttpURLConnection) new URL(EmapServer.url(path)).openConnection();
		if (app != null) {
			conn.setRequestProperty("Referer", EmapServer.url("/sys/" + app + "/x/p.do"));
		}
		int status = conn.getResponseCode();
		// For statuses of 400 and up, HttpURLConnection keeps the body in the error stream and
		// getInputStream throws.
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream tmp = in) {
			byte[] b = new byte[4096];
			for (int n; (n = tmp.read(b)) != -1;) {
				buf.write(b, 0, n);
			}
		}
		// The same "status\nbody" form as EmapServer.get.
		return status + "\n" + new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void codeServesTheRowsOfTheDictionaryTable() throws Exception {
		String r = code("/code/demoDic.do", "demo");
		assertTrue(r, r.startsWith("200\n{\"code\":\"0\",\"datas\":{\"code\":{\"rows\":[{"));
		// the rows of the default condition (no groups), in SORT_NO order, key, value and type from their columns
		assertEquals(r, "red,green,large", keys(r));
		assertTrue(r, r.contains("\"key\":\"red\",\"otherFields\":null,\"parentId\":null,\"treeNodeType\":-1,"
				+ "\"type\":\"color\",\"value\":\"Red\""));
	}

	@Test
	public void typeAndSearchParamsFilterTheRows() throws Exception {
		assertEquals("red,green", keys(code("/code/demoDic/color.do", "demo")));
		assertEquals("", keys(code("/code/demoDic/none.do", "demo")));
		// the default condition goes with the type, unless useDefault=0; the cached lists don't mix
		assertEquals("", keys(code("/code/demoDic/group.do", "demo")));
		assertEquals("color,size", keys(code("/code/demoDic/group.do?useDefault=0", "demo")));
		assertEquals("color,red,green,size,large", keys(code("/code/demoDic.do?useDefault=0", "demo")));
		assertEquals("red,green,large", keys(code("/code/demoDic.do", "demo")));
		// search params: id, name matched (matchType=1) or equal, with the type
		assertEquals("green", keys(code("/code/demoDic.do?id=green", "demo")));
		// matchType=1 matches part of the name; without it, the name must be equal.
		assertEquals("red,green,size,large", keys(code("/code/demoDic.do?name=e&matchType=1&useDefault=0", "demo")));
		assertEquals("green", keys(code("/code/demoDic/color.do?name=Green", "demo")));
		// an order column with its direction
		assertEquals("large,green,red", keys(code("/code/demoDicDesc.do", "demo")));
	}

	@Test
	public void treeDictionaryMarksParentsAndFiltersByParent() throws Exception {
		String r = code("/code/demoTree.do", "demo");
		assertEquals("color,red,green,size,large", keys(r));
		assertTrue(r, r.contains("\"key\":\"color\",\"otherFields\":{\"SORT_NO\":1},\"parentId\":null,\"treeNodeType\":1,"));
		assertTrue(r, r.contains("\"key\":\"red\",\"otherFields\":{\"SORT_NO\":2},\"parentId\":\"color\",\"treeNodeType\":0,"));
		r = code("/code/demoTree.do?pId=color", "demo");
		assertEquals("red,green", keys(r));
		assertTrue(r, r.contains("\"parentId\":\"color\",\"treeNodeType\":0,"));
		// checkParent=1 returns the parent itself with its children: size, then large.
		assertEquals("size,large", keys(code("/code/demoTree.do?pId=size&checkParent=1", "demo")));
	}

	@Test
	public void unknownTableOrAppAnswers404() throws Exception {
		// The 404 is in the body, and the HTTP status stays 200.
		assertEquals("200\n{\"code\":\"404\"}", code("/code/noSuchDic.do", "demo"));
		assertEquals("200\n{\"code\":\"404\"}", code("/code/noSuchDic/color.do", "demo"));
		// without a referer the root app answers, which has no such dictionary
		assertEquals("200\n{\"code\":\"404\"}", code("/code/demoDic.do", null));
	}

	@Test
	public void updatesThroughTheModelClearTheCache() throws Exception {
		assertEquals("large", keys(code("/code/demoDic/size.do", "demo")));
		assertEquals("red,green,large", keys(code("/code/demoDic.do", "demo")));
		assertEquals("color,red,green,size,large", keys(code("/code/demoTree.do", "demo")));
		try {
			// a change made beside the platform isn't seen: the list is cached
			sql("insert into DEMO_DIC (CODE, NAME, KIND, PARENT_CODE, SORT_NO) values ('small', 'Small', 'size', 'size', 6)");
			assertEquals("large", keys(code("/code/demoDic/size.do", "demo")));
			assertEquals("red,green,large", keys(code("/code/demoDic.do", "demo")));
			assertEquals("color,red,green,size,large", keys(code("/code/demoTree.do", "demo")));
			// an update through the data model clears the dictionaries over it
			int n = update("model:DEMO_DIC.modify", "CODE", "small", "NAME", "Small one");
			assertEquals(1, n);
			String r = code("/code/demoDic/size.do", "demo");
			assertEquals("large,small", keys(r));
			assertTrue(r, r.contains("\"value\":\"Small one\""));
			assertEquals("color,red,green,size,large,small", keys(code("/code/demoTree.do", "demo")));
		} finally {
			// Removes the row and clears both caches by hand, so later tests see red, green and
			// large again.
			sql("delete from DEMO_DIC where CODE = 'small'");
			AppManager.getInstance().getApp("demo").getAppContext().getDictionary("demoDic").clear();
			AppManager.getInstance().getApp("demo").getAppContext().getDictionary("demoTree").clear();
		}
		assertEquals("large", keys(code("/code/demoDic/size.do", "demo")));
	}

	/**
	 * Runs a data model action of demo in a new transaction. params are name, value pairs, so an
	 * odd count throws.
	 */
	private static int update(String action, Object... params) {
		return AppManager.call("demo", () -> DaoService.newTransInvoke(() -> {
			IUpdateAction u = (IUpdateAction) AppManager.currentApp().getAppContext().<Integer>findAction(action);
			Map<String, Object> m = new HashMap<>();
			for (int i = 0; i < params.length; i += 2) {
				m.put((String) params[i], params[i + 1]);
			}
			return u.executeUpdate(m);
		}));
	}

	private static void sql(String sql) throws Exception {
		try (Connection conn = DaoService.getDataSource(DaoService.getDefaultDataSourceId()).getConnection();
				Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(sql);
		}
	}

	/** The keys of the rows in a /code/ answer, comma separated. */
	private static String keys(String r) {
		StringBuilder buf = new StringBuilder();
		// 7 is the length of "key":" so b is the first character of the key. The key ends at the
		// next quote.
		for (int i = r.indexOf("\"key\":\""); i != -1; i = r.indexOf("\"key\":\"", i + 1)) {
			int b = i + 7;
			buf.append(buf.length() > 0 ? "," : "").append(r, b, r.indexOf('"', b));
		}
		// Every answer read here must be a success, so code "404" fails the test.
		assertTrue(r, r.startsWith("200\n{\"code\":\"0\""));
		return buf.toString();
	}
}
