/*
 * Renders the demo page tags_demo.jsp through EmapServer and checks the text it writes. The
 * response starts with the status code and a newline, and each check looks for one "key=value"
 * line in the body. The query parameters decide what the tags show, and sysType or app provoke
 * their errors.
 */
package com.solrifen.emap.tag;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;

/** The emap JSP tags (WEB-INF/emap.tld) in src/main/webapp/sys/tags_demo.jsp. */
public class TagsTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	@Test
	public void tagsRenderInAJsp() throws Exception {
		String r = EmapServer.get("/sys/tags_demo.jsp?who=Ann&text=x&datas=query");
		assertTrue(r, r.startsWith("200\n"));
		// (?s) lets .* cross newlines, so the jsp line may sit anywhere; the folder name after
		// demo_ is matched by [^/\n]* rather than spelled out.
		assertTrue(r, r.matches("(?s).*\njsp=/WEB-INF/eapp_jsp/demo_[^/\n]*/index\\.jsp\n.*"));
		assertTrue(r, r.contains("\nrootJsp=/WEB-INF/jsp/a/b.jsp\n"));
		assertTrue(r, r.contains("\nuri=/sys/tags_demo.jsp\n"));
		assertTrue(r, r.contains("\ntextEmpty=false\n"));
		// The id differs on each request, so only its form is checked: 32 lowercase hex digits.
		assertTrue(r, r.matches("(?s).*\nid=[0-9a-f]{32}\n.*"));
		assertTrue(r, r.contains("\nmsg=Hello, Ann\n"));
		assertTrue(r, r.contains("\ntext=no such message\n"));
		assertTrue(r, r.contains("\nmeta=\n"));
		assertTrue(r, r.contains("\ndemoMeta={\"models\":[{\"name\":\"query\",\"modelName\":\"T_DEMO_ITEM\",\"appName\":\"demo\""));
		assertTrue(r, r.contains("\"datas\":{\"query\":{\"totalCount\":2,\"pageNumber\":1,\"pageSize\":15,\"rows\":[{\"ID\":"));
	}

	@Test
	public void pageMetaRunsOnlyTheNamedActionsAndBeanCallerGetsTheParam() throws Exception {
		String r = EmapServer.get("/sys/tags_demo.jsp?who=Ann");
		assertTrue(r, r.contains("\ntextEmpty=true\n"));
		assertTrue(r, r.contains("\ndemoMeta={\"models\":[{\"name\":\"query\""));
		// Without a datas parameter the query action is not run, so the page meta ends with an
		// empty datas object.
		assertTrue(r, r.endsWith("\"datas\":{}}"));
	}

	@Test
	public void unknownSysTagTypeOrMessageAppIsAnError() throws Exception {
		String r = EmapServer.get("/sys/tags_demo.jsp?sysType=nope");
		// The error must stop the page before its uri line is written, hence the negative check.
		assertTrue(r, r.contains("Error type [nope]") && !r.contains("\nuri="));
		r = EmapServer.get("/sys/tags_demo.jsp?app=none");
		assertTrue(r, r.contains("Not found app [none]") && !r.contains("\nmeta="));
	}
}
