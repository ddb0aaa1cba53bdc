/*
 * Makes a short-lived PKCS12 key pair with the JDK keytool and serves a fixed "secure ok" body
 * over HTTPS with it on a loopback port. The page is fetched twice: once with SecureUtil's client
 * builder, which must succeed, and once with HttpClient's default client, which must throw
 * SSLException. The server and the temp key store are removed after the class.
 */
package com.solrifen.emap.biz.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** SecureUtil's client trusts any certificate and host: a local HTTPS server with a self-signed certificate for another host. */
public class SecureUtilTest {

	private static HttpsServer server;
	private static File keyStore;

	@BeforeClass
	public static void startServer() throws Exception {
		keyStore = File.createTempFile("emap-ssl", ".p12");
		// createTempFile only reserves a unique name, and keytool will not take an existing empty
		// file as a key store, so the file is deleted first.
		keyStore.delete();
		File keytool = new File(System.getProperty("java.home"), "bin/keytool");
		Process p = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "test", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=other.invalid", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only key managers are given: the server presents its certificate and does not ask the
		// client for one.
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port, which is read back later through getAddress.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", exchange -> {
			byte[] body = "secure ok".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop(0);
		}
		if (keyStore != null) {
			keyStore.delete();
		}
	}

	@Test
	public void secureClientReachesASelfSignedServerTheDefaultClientRefuses() throws Exception {
		String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
		try (CloseableHttpClient client = SecureUtil.getSecureHttpClientBuilder().build()) {
			HttpResponse resp = client.execute(new HttpGet(url));
			assertEquals(200, resp.getStatusLine().getStatusCode());
			assertEquals("secure ok", EntityUtils.toString(resp.getEntity()));
		}
		// The default client checks the certificate against the JDK trust store, which does not
		// hold this self-signed certificate.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			client.execute(new HttpGet(url));
			fail("the default client should refuse the certificate");
		} catch (SSLException ex) {
			// expected
		}
	}
}
