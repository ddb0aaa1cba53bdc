package com.solrifen.emap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.pedestal.core.AppManager;

/**
 * Starts the web app once per test run as `mvn jetty:run` does: src/main/webapp with its web.xml, in Jetty on
 * a free local port; it runs on a copy of src/main/webapp (and so of the workspace, app.root), so that tests may
 * change apps and the app JSPs the start writes stay out of the source tree.
 */
public final class EmapServer {

	private static Server server;
	private static int port;
	private static File appRoot;

	private EmapServer() {
	}

	/**
	 * Every test class calls this; only the first call starts the server, and later calls return
	 * at once.
	 */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		final File webRoot = Files.createTempDirectory("emap-web").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(webRoot)));
		copy(Paths.get("src/main/webapp"), webRoot.toPath());
		appRoot = new File(webRoot, "WEB-INF/apps");
		// Set before the server starts, so the engine loads its apps from the copy.
		System.setProperty("app.root", appRoot.getAbsolutePath());

		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		connector.setHost("127.0.0.1");
		// Port 0 takes a free port; the real one is read after start.
		connector.setPort(0);
		s.addConnector(connector);
		WebAppContext webApp = new WebAppContext(webRoot.getAbsolutePath(), "/");
		// Classes on the test classpath win over those in WEB-INF/lib.
		webApp.setParentLoaderPriority(true);
		webApp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$|.*/taglibs-standard-impl-[^/]*\\.jar$");
		// Annotation scanning is added ahead of jetty-web.xml handling, so initializers in the
		// jars matched above run.
		Configuration.ClassList.setServerDefault(s).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
		s.setHandler(webApp);
		s.start();
		port = connector.getLocalPort();
		// Set only after a successful start, so a start that throws may be tried again.
		server = s;
		// EMAP finishes starting in a background thread; poll every 200 ms, for up to 120 s, until
		// the demo app is loaded.
		long end = System.currentTimeMillis() + 120000L;
		while (!(EmapEngine.hasInitialized() && AppManager.getInstance().getApp("demo") != null)) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("EMAP didn't initialize in time.");
			}
			Thread.sleep(200L);
		}
	}

	public static File getAppRoot() {
		return appRoot;
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/** GET a path; returns "status\nbody". */
	public static String get(String path) throws IOException {
		return request("GET", path, null, null);
	}

	/** GET a path as a user of the sign-in app (apps/emapAuth), "name:password" by HTTP Basic; returns "status\nbody". */
	public static String get(String path, String user) throws IOException {
		return request("GET", path, null, basic(user));
	}

	/** POST a form body to a path as a user of the sign-in app ("name:password"); returns "status\nbody". */
	public static String post(String path, String form, String user) throws IOException {
		return request("POST", path, form, basic(user));
	}

	private static String basic(String user) {
		return "Authorization: Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
	}

	/** header: "Name: value", or a cookie "name=value". */
	public static String request(String method, String path, String body, String header) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		conn.setRequestMethod(method);
		// Redirects come back as 3xx for the tests to check.
		conn.setInstanceFollowRedirects(false);
		if (header != null) {
			// Without ": " the header is a cookie, so "JSESSIONID=x" is sent as "Cookie:
			// JSESSIONID=x".
			String[] h = header.contains(": ") ? header.split(": ", 2) : new String[] {"Cookie", header};
			conn.setRequestProperty(h[0], h[1]);
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = conn.getResponseCode();
		// The error stream may be null, and the result is then just "status\n".
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream tmp = in) {
				byte[] b = new byte[4096];
				for (int n; (n = tmp.read(b)) != -1;) {
					buf.write(b, 0, n);
				}
			}
		}
		return status + "\n" + new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				// Files.walk yields a directory before its contents, so the directory exists
				// before its files are copied.
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
