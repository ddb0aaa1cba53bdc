/*
 * Checks that a web-service agent reads its action definition from a file and calls a SOAP
 * service. The test starts a local HTTP server that always answers with one fixed envelope. It
 * then writes res/user.eda next to the compiled test class, pointing the action at that server's
 * port. Finally it invokes the agent with an id and expects the mapped user fields back.
 */
package com.solrifen.emap.biz.ws;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.sun.net.httpserver.HttpServer;

/** WebServiceAgent: a ws action read from res/NAME.eda beside the target's class calls a local SOAP service. */
public class WebServiceAgentTest {

	@Test
	public void agentCallReturnsTheServedData() throws Exception {
		EmapServer.start();
		// Port 0 lets the system choose a free port, and the .eda endpoint is built from the port
		// actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The .eda endpoint ends in "/ws/" and the method path is "user", so the call must land on
		// this context for the assertion to see the served data.
		server.createContext("/ws/user", ex -> {
			byte[] out = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
					+ "<soapenv:Body><ns1:getUserResponse xmlns:ns1=\"http://demo.emap/ws\"><getUserReturn>"
					+ "<name xsi:type=\"xsd:string\">Ann</name><age xsi:type=\"xsd:int\">30</age>"
					+ "</getUserReturn></ns1:getUserResponse></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			// The exact body length is sent, so the response is not chunked.
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		try {
			// getResource("") gives this class's package directory under the test output, so "res"
			// ends up beside the compiled class.
			Path res = Paths.get(WebServiceAgentTest.class.getResource("").toURI()).resolve("res");
			Files.createDirectories(res);
			// The file must exist before the agent is built. Only getUser is marked used, and the
			// "user" type maps the returned name and age.
			Files.write(res.resolve("user.eda"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<action name=\"user\" type=\"ws\">"
					+ "<ws solrifenESB=\"NORMAL\" endpoint=\"http://127.0.0.1:" + server.getAddress().getPort() + "/ws/\">"
					+ "<method name=\"getUser\" used=\"true\" namespace=\"http://demo.emap/ws\" soapAction=\"urn:getUser\" path=\"user\">"
					+ "<param name=\"id\" primitive=\"true\" required=\"true\" type=\"string\"/><result name=\"getUserReturn\" type=\"user\"/>"
					+ "</method><method name=\"other\" used=\"false\"/><type name=\"user\">"
					+ "<param name=\"name\" primitive=\"true\" type=\"string\"/><param name=\"age\" primitive=\"true\" type=\"int\"/>"
					+ "</type></ws></action>").getBytes(StandardCharsets.UTF_8));
			// The agent takes this test instance and the action name "user", which is how it finds
			// res/user.eda next to this class.
			Map<String, Object> r = new WebServiceAgent(this, "user", Map.class).invoke(Collections.singletonMap("id", (Object) "7"));
			Map<String, Object> expected = new HashMap<String, Object>();
			expected.put("name", "Ann");
			// Age is expected as an Integer because the .eda declares it as int.
			expected.put("age", 30);
			assertEquals(expected, r);
		} finally {
			// Stopping in finally frees the port even when the call or the assertion fails.
			server.stop(0);
		}
	}
}
