/*
 * Serves a fixed SOAP reply from an in-process HttpServer, writes a ws action file (.eda) pointing
 * at it into a temp directory, builds that action in the demo app's container and runs a paged
 * query through it. The handler records each request body. It returns rows only when the sent
 * verification string passes VerifyTool, and a SOAP fault otherwise. The checks then cover both
 * the outgoing request fields and the rows and paging read back into the QueryResult. The server
 * and the temp files are removed in finally.
 */
package com.solrifen.emap.biz.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IDaoAction;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.QueryResult;
import com.solrifen.emap.model2.container.ActionContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;
import com.sun.net.httpserver.HttpServer;

import self.micromagic.eterna.digester2.ContainerManager;

/**
 * DaoServiceCaller: a ws action of the demo app with displayRef and the dao service's parameters (config, userInfo)
 * queries a dao web-service served on 127.0.0.1 by this test and gives back its rows as a QueryResult.
 */
public class DaoServiceCallerTest {

	/**
	 * Used in both the action's method definition and the reply, so the response element is in the
	 * namespace the call expects.
	 */
	private static final String NS = "http://demo.emap/ws";

	@Test
	public void queryReturnsTheServedRows() throws Exception {
		EmapServer.start();
		// Filled on the server's handler thread and read only after execute has returned.
		final List<String> requests = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ws/items", ex -> {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				byte[] b = new byte[4096];
				// Reads the whole body in 4 KB chunks until the end of the stream.
				for (int n; (n = in.read(b)) != -1;) {
					buf.write(b, 0, n);
				}
			}
			String req = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			requests.add(req);
			// the dao service checks the caller's user info: a guest of app "demo"
			Matcher m = Pattern.compile("verification[^>]*>([^<]+)<").matcher(req);
			// doVerify checks the received string against these five values; a mismatch sends a
			// SOAP fault and no rows.
			boolean verified = m.find() && VerifyTool.doVerify(new Object[] {"demo", null, null, null, ""}, m.group(1));
			// Two item rows, plus paging values of total 5, page 2 and size 3, plus a note that is
			// not a row column.
			String body = verified
					? "<ns1:queryItemsResponse xmlns:ns1=\"" + NS + "\"><queryItemsReturn>"
					+ "<result><ID xsi:type=\"xsd:int\">4</ID><NAME xsi:type=\"xsd:string\">Pen</NAME><AMOUNT xsi:type=\"xsd:int\">7</AMOUNT></result>"
					+ "<result><ID xsi:type=\"xsd:int\">5</ID><NAME xsi:type=\"xsd:string\">Ink</NAME><AMOUNT xsi:type=\"xsd:int\">2</AMOUNT></result>"
					+ "<totalCount xsi:type=\"xsd:int\">5</totalCount><pageNumber xsi:type=\"xsd:int\">2</pageNumber>"
					+ "<pageSize xsi:type=\"xsd:int\">3</pageSize><note xsi:type=\"xsd:string\">ok</note>"
					+ "</queryItemsReturn></ns1:queryItemsResponse>"
					: "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>bad user</faultstring></soapenv:Fault>";
			// Wraps either body in a SOAP envelope that declares the xsd and xsi prefixes used by
			// the typed values.
			byte[] out = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
					+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		Path dir = Files.createTempDirectory("dao-ws");
		try {
			Path eda = dir.resolve("daoItems.eda");
			// The endpoint plus the method path items gives the handler's /ws/items context. In
			// itemResult, the result array becomes the rows, totalCount, pageNumber and pageSize
			// become the paging, and note comes back as an extra value.
			Files.write(eda, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<action name=\"daoItems\" type=\"ws\" displayRef=\"model:T_DEMO_ITEM\">"
					+ "<ws solrifenESB=\"NORMAL\" endpoint=\"http://127.0.0.1:" + server.getAddress().getPort() + "/ws/\">"
					+ "<method name=\"queryItems\" used=\"true\" namespace=\"" + NS + "\" soapAction=\"urn:queryItems\" path=\"items\">"
					+ "<param name=\"config\" type=\"queryConfig\"/><param name=\"userInfo\" type=\"userInfo\"/>"
					+ "<param name=\"keyword\" primitive=\"true\" type=\"string\"/><result name=\"queryItemsReturn\" type=\"itemResult\"/>"
					+ "</method><type name=\"queryConfig\"><param name=\"pageNumber\" primitive=\"true\" type=\"int\"/>"
					+ "<param name=\"pageSize\" primitive=\"true\" type=\"int\"/><param name=\"order\" primitive=\"true\" type=\"string\"/>"
					+ "<param name=\"defaultCondition\" primitive=\"true\" type=\"boolean\"/></type><type name=\"userInfo\">"
					+ "<param name=\"appName\" primitive=\"true\" type=\"string\"/><param name=\"userId\" primitive=\"true\" type=\"string\"/>"
					+ "<param name=\"userName\" primitive=\"true\" type=\"string\"/><param name=\"roleId\" primitive=\"true\" type=\"string\"/>"
					+ "<param name=\"extInfo\" primitive=\"true\" type=\"string\"/><param name=\"verification\" primitive=\"true\" type=\"string\"/>"
					+ "</type><type name=\"item\"><param name=\"ID\" primitive=\"true\" type=\"int\"/>"
					+ "<param name=\"NAME\" primitive=\"true\" type=\"string\"/><param name=\"AMOUNT\" primitive=\"true\" type=\"int\"/></type>"
					+ "<type name=\"itemResult\"><param name=\"result\" dimensions=\"[]\" type=\"item\"/>"
					+ "<param name=\"totalCount\" primitive=\"true\" type=\"int\"/><param name=\"pageNumber\" primitive=\"true\" type=\"int\"/>"
					+ "<param name=\"pageSize\" primitive=\"true\" type=\"int\"/><param name=\"note\" primitive=\"true\" type=\"string\"/>"
					+ "</type></ws></action>").getBytes(StandardCharsets.UTF_8));
			final IEmapApp demo = AppManager.getInstance().getApp("demo");
			// as EmapAppContextImpl.initAction makes the container of an app's .eda
			final ActionContainer ac = new ActionContainer(ContainerManager.createResource(eda.toString()),
					demo.getAppContext().getShareContainer(), demo);
			// Both createAction and execute run with demo as the current app.
			final IEmapAction<Map<String, Object>> action = AppManager.call(demo, () -> ac.createAction(QueryResult.class));
			assertTrue(action instanceof IDaoAction && ((IDaoAction) action).isQuery());
			// Page 2 of size 3, ordered by ID, with keyword n; the request must carry these as
			// pageNumber, pageSize, order and keyword.
			final DaoParam p = new DaoParam();
			p.setPageNum(2);
			p.setPageSize(3);
			p.setOrderColumns("ID");
			p.addParam("keyword", "n");
			QueryResult<Map<String, Object>> r = AppManager.call(demo, () -> (QueryResult<Map<String, Object>>) action.execute(p));

			// Exactly one call must have reached the server.
			assertEquals(requests.toString(), 1, requests.size());
			String req = requests.get(0);
			assertTrue(req, req.contains(">2</tn1:pageNumber>") && req.contains(">3</tn1:pageSize>")
					&& req.contains(">ID</tn1:order>") && req.contains(">demo</tn1:appName>") && req.contains(">n</tn1:keyword>"));
			assertEquals(2, r.size());
			Iterator<Map<String, Object>> rows = r.iterator();
			Map<String, Object> row = rows.next();
			assertEquals("Pen", row.get("NAME"));
			// AMOUNT is compared through Number, so any numeric type read from xsd:int passes.
			assertEquals(7, ((Number) row.get("AMOUNT")).intValue());
			assertEquals("Ink", rows.next().get("NAME"));
			// The paging comes from the reply: the total is the served totalCount of 5, although
			// only two rows came back.
			assertEquals(5, r.getTotalCount());
			assertEquals(2, r.getPageNum());
			assertEquals(3, r.getPageSize());
			assertEquals("ok", r.getExtParam("note"));
		} finally {
			server.stop(0);
			// Deletes the one written file and then the directory, because Files.delete fails on a
			// directory that is not empty.
			for (Path f : Files.newDirectoryStream(dir)) {
				Files.delete(f);
			}
			Files.delete(dir);
		}
	}
}
