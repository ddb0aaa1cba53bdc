package com.solrifen.emap.biz.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.biz.ws.ptype.PrimitiveTypeManager;
import com.sun.net.httpserver.HttpServer;

/**
 * The web-service client as WebServiceCreater.initialize builds it (DataGenerator + WebServiceCaller), calling a
 * SOAP/JSON service served on 127.0.0.1 by this test.
 */
public class WebServiceCallerTest {

	private static final String NS = "http://demo.emap/ws";
	/**
	 * The %s is filled by String.format with the Body content each test wants served.
	 */
	private static final String ENV = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
			+ "<soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	private static HttpServer server;
	/**
	 * These statics are volatile because the server thread writes request and soapAction and reads
	 * response, while the test thread does the opposite.
	 */
	private static volatile String request;
	private static volatile String soapAction;
	private static volatile String response;

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The whole request body is read in 4096-byte chunks before it is decoded as UTF-8.
		server.createContext("/ws/user", exchange -> {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) != -1;) {
					buf.write(b, 0, n);
				}
			}
			request = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
			// response has to be set by the test before execute is called, because the handler
			// encodes whatever it currently holds.
			byte[] out = response.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** getUser(id: string) returning user(name: string, age: int), as a ws action's method and result type. */
	private static WebServiceCaller caller(boolean json) {
		// The parameter type has one field, id, which is a required string.
		ComplexTypeDesc params = new ComplexTypeDesc("getUser", null,
				new FieldDesc("id", PrimitiveTypeManager.getType("string"), true));
		// born is declared on the result type but only the second test serves it, so the first
		// expects just name and age.
		ComplexTypeDesc user = new ComplexTypeDesc("user", null,
				new FieldDesc("name", PrimitiveTypeManager.getType("string"), false),
				new FieldDesc("age", PrimitiveTypeManager.getType("int"), false),
				new FieldDesc("born", PrimitiveTypeManager.getType("dateTime"), false));
		Map<String, String> namespaces = new HashMap<String, String>();
		// This registers a prefix for NS in the map. The requests asserted below show it as tn1.
		WebServiceCreater.getNamespacePrefix(NS, namespaces);
		DataGenerator data = new DataGenerator("getUser", NS,
				Collections.singletonList(new Header("token", "t1")), namespaces, params, true);
		// The query string ?wsdl does not affect routing; the path /ws/user matches the server
		// context.
		String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/user?wsdl";
		WebServiceCaller caller = new WebServiceCaller("urn:getUser", endpoint, 3000, 5000, user, data);
		// true sends the parameters as JSON and reads a JSON answer; false uses SOAP envelopes.
		caller.setTransJSON(json);
		return caller;
	}

	@Test
	public void soapCallReturnsTheServedData() {
		response = String.format(ENV, "<ns1:getUserResponse xmlns:ns1=\"" + NS + "\"><getUserReturn>"
				+ "<name xsi:type=\"xsd:string\">Ann</name><age xsi:type=\"xsd:int\">30</age>"
				+ "</getUserReturn></ns1:getUserResponse>");
		Object r = caller(false).execute(Collections.singletonMap("id", "7"));
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("name", "Ann");
		expected.put("age", 30);
		assertEquals(expected, r);
		// The SOAPAction header arrives wrapped in double quotes.
		assertEquals("\"urn:getUser\"", soapAction);
		assertTrue(request, request.contains("<tn1:getUser xmlns:tn1=\"" + NS + "\">"));
		assertTrue(request, request.contains("<tn1:id xsi:type=\"xsd:string\">7</tn1:id>"));
		assertTrue(request, request.contains("<token soapenv:actor="));
	}

	/** The answer has no charset (read as UTF-8), an int with a leading zero, a dateTime with one fraction digit. */
	@Test
	public void valuesAreReadAsTheServiceWritesThem() {
		// The name is non-ASCII and must survive being read as UTF-8. "030" must parse to 30, and
		// ".5" is half a second.
		response = String.format(ENV, "<ns1:getUserResponse xmlns:ns1=\"" + NS + "\"><getUserReturn>"
				+ "<name xsi:type=\"xsd:string\">\u5f20\u4e09</name><age xsi:type=\"xsd:int\">030</age>"
				+ "<born xsi:type=\"xsd:dateTime\">1990-05-06T07:08:09.5Z</born></getUserReturn></ns1:getUserResponse>");
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("name", "\u5f20\u4e09");
		expected.put("age", 30);
		// The expected fraction .500 equals the served .5, which is 500 milliseconds.
		expected.put("born", new Date(Instant.parse("1990-05-06T07:08:09.500Z").toEpochMilli()));
		assertEquals(expected, caller(false).execute(Collections.singletonMap("id", "7")));
	}

	@Test
	public void faultsAndJson() {
		// A Fault body makes execute throw WebServiceFault, with faultcode as the code and
		// faultstring as the message.
		response = String.format(ENV, "<soapenv:Fault><faultcode>soapenv:Server</faultcode>"
				+ "<faultstring>no such user</faultstring></soapenv:Fault>");
		try {
			caller(false).execute(Collections.singletonMap("id", "8"));
			fail();
		} catch (WebServiceFault ex) {
			assertEquals("soapenv:Server", ex.getCode());
			assertEquals("no such user", ex.getMessage());
		}
		// a required parameter left out goes as nil
		response = String.format(ENV, "<ns1:getUserResponse xmlns:ns1=\"" + NS + "\"><getUserReturn>"
				+ "<name xsi:nil=\"true\"/></getUserReturn></ns1:getUserResponse>");
		// execute() with no arguments leaves the required id unset. A nil name comes back as a
		// null value under the "name" key.
		assertEquals(Collections.singletonMap("name", null), caller(false).execute());
		assertTrue(request, request.contains("<tn1:id xsi:type=\"xsd:string\" xsi:nil=\"true\"/>"));

		// A JSON answer with code 0 yields the object found under datas and then the method name,
		// here getUser.
		response = "{\"code\":0,\"datas\":{\"getUser\":{\"name\":\"Bob\",\"age\":41}}}";
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("name", "Bob");
		expected.put("age", 41);
		assertEquals(expected, caller(true).execute(Collections.singletonMap("id", "9")));
		// In JSON mode the request body is just the parameter map as JSON.
		assertEquals("{\"id\":\"9\"}", request);
		// A non-zero code becomes a WebServiceFault carrying that code, with msg as its message.
		response = "{\"code\":\"E1\",\"msg\":\"refused\"}";
		try {
			caller(true).execute(Collections.singletonMap("id", "9"));
			fail();
		} catch (WebServiceFault ex) {
			assertEquals("E1", ex.getCode());
			assertEquals("refused", ex.getMessage());
		}
	}
}
