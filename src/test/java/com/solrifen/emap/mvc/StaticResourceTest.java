/*
 * Checks how app files are served. A file in an app's web folder is served under its page path, a
 * JSP is not sent as its source, and a missing file answers 404. A path listed in an app's
 * resourceMapping.xml is handed to the named handler bean. Setup writes the mapping for app "res"
 * before registering the app, so the app finds the mapping when it is added.
 */
package com.solrifen.emap.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.emap.EmapHandlerMappingTest;

import com.solrifen.emap.EmapServer;

/** Static app resources: files of an app's web/ folder, and paths an app maps to a handler in resourceMapping.xml. */
public class StaticResourceTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
		// The config folder is created under the app root of "res"; mkdirs does nothing if the
		// folder already exists, so a repeated start is harmless.
		File config = new File(EmapServer.getAppRoot(), "res/config");
		config.mkdirs();
		// The beanId is the handler's class name with "#0" appended, as the mapping file format
		// takes it.
		Files.write(new File(config, "resourceMapping.xml").toPath(), ("<mapping><resource path=\"/hello.txt\" beanId=\""
				+ HelloResourceHandler.class.getName() + "#0\"/></mapping>").getBytes(StandardCharsets.UTF_8));
		EmapHandlerMappingTest.addApp("res", HelloResourceHandler.class);
	}

	@Test
	public void appWebFileIsServed() throws Exception {
		// p.css lives in the demo app's web folder but is asked for under the page path /x/p/.
		String r = EmapServer.get("/sys/demo/x/p/p.css");
		assertTrue(r, r.startsWith("200\n/* the demo page's stylesheet"));
	}

	@Test
	public void pagesAndMissingFilesAreNotServedAsFiles() throws Exception {
		String jsp = EmapServer.get("/sys/demo/x/p/p.jsp");
		// The JSP's page directive must not appear in the response, so the file's source is never
		// sent back as it is.
		assertFalse(jsp, jsp.contains("<%@ page"));
		assertTrue(EmapServer.get("/sys/demo/x/p/none.css").startsWith("404"));
	}

	@Test
	public void mappedPathGoesToTheAppsHandler() throws Exception {
		assertEquals("200\nhello from res", EmapServer.get("/sys/res/hello.txt"));
	}
}

/** The handler bean of the app "res" (copied to its classes/). */
class HelloResourceHandler implements IResourceHandler {

	public long getLastModified() {
		return -1L;
	}

	public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The handler reads the current app while it runs, so the answer "hello from res" shows
		// that the request is bound to app "res".
		resp.getWriter().write("hello from " + com.solrifen.emap.pedestal.core.AppManager.currentApp().getName());
	}
}
