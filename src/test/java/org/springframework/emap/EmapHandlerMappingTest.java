/*
 * Adds an app named ctl, whose one bean is CtlAppController, and then sends requests through
 * EmapServer, whose answers read "status\nbody". The tests check that the app's mappings answer
 * under /sys/ctl/, and that a mapping marked EmapAppGlobalMapping answers at the root. They also
 * check that paths outside the app give 404, that the app's exception handler gets its
 * controller's error, and that the global path answers again after a reload. addApp writes the app
 * folder under the server's app root and then registers it through the root app's
 * AppManageService.
 */
package org.springframework.emap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.pedestal.app.EmapAppGlobalMapping;
import com.solrifen.emap.pedestal.app.EmapAppStatus;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManageService;
import com.solrifen.emap.pedestal.core.AppManager;

/** An app's own controllers: an app "ctl" whose classes/ and config/spring.xml give it {@link CtlAppController}. */
public class EmapHandlerMappingTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
		// The app is added once for the whole class, so the reload test acts on the same app the
		// other tests use.
		addApp("ctl", CtlAppController.class);
	}

	/**
	 * Creates an app whose classes/ holds the given classes (loaded by the app first) and whose config/spring.xml
	 * makes them beans, and adds it as /appManage.do?type=add does.
	 */
	public static IEmapApp addApp(String name, Class<?>... beans) throws Exception {
		// The folder name is also the app name given to addApp.
		File dir = new File(EmapServer.getAppRoot(), name);
		StringBuilder xml = new StringBuilder("<beans xmlns=\"http://www.springframework.org/schema/beans\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
				+ "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">");
		for (Class<?> c : beans) {
			// Turns the class name into its resource path, e.g.
			// org.springframework.emap.CtlAppController becomes
			// org/springframework/emap/CtlAppController.class, the layout under classes/.
			String path = c.getName().replace('.', '/') + ".class";
			File f = new File(dir, "classes/" + path);
			f.getParentFile().mkdirs();
			try (InputStream in = c.getClassLoader().getResourceAsStream(path)) {
				// Files.copy throws FileAlreadyExistsException if the class file is already there,
				// so a second addApp for the same folder fails; a class with no resource on its
				// loader gives a null stream here.
				Files.copy(in, f.toPath());
			}
			// Each class becomes a bean with no id, built from its class name by Spring.
			xml.append("<bean class=\"").append(c.getName()).append("\"/>");
		}
		new File(dir, "config").mkdirs();
		Files.write(new File(dir, "config/spring.xml").toPath(), xml.append("</beans>").toString().getBytes(StandardCharsets.UTF_8));
		// Files.write replaces any earlier EMAP_APP with this single setting.
		Files.write(new File(dir, "EMAP_APP").toPath(), "appClassFirst=true\n".getBytes(StandardCharsets.UTF_8));
		AppManageService service = (AppManageService) AppManager.getRootApp().getSpring()
				.getBean(AppManageService.BEAN_ID);
		// The status check makes a failed load fail the test at once, not at the first request.
		IEmapApp app = service.addApp(name);
		assertEquals(EmapAppStatus.VALID, app.getStatus());
		return app;
	}

	@Test
	public void appControllerAnswersUnderItsAppPath() throws Exception {
		// The app name in the answer comes from AppManager.currentApp() inside the controller, so
		// it proves the request ran in the ctl app.
		assertEquals("200\nhello from ctl", EmapServer.get("/sys/ctl/hello.do"));
		// a String result is written in UTF-8, as the platform works
		assertEquals("200\nhello \u5f20\u4e09", EmapServer.get("/sys/ctl/greet.do?who=%E5%BC%A0%E4%B8%89"));
	}

	@Test
	public void globalMappingAnswersAtTheRootInItsApp() throws Exception {
		// The global mapping answers at /ctlGlobal.do without the /sys/ctl prefix.
		String r = EmapServer.get("/ctlGlobal.do");
		assertTrue(r, r.startsWith("200\n"));
		assertTrue(r, r.contains("\"app\":\"ctl\""));
	}

	@Test
	public void appMappingsStayInTheirApp() throws Exception {
		// /hello.do is not marked global, so it has no root path; the demo app does not have it;
		// nothing.do is mapped by no one.
		assertTrue(EmapServer.get("/hello.do").startsWith("404"));
		assertTrue(EmapServer.get("/sys/demo/hello.do").startsWith("404"));
		assertTrue(EmapServer.get("/sys/ctl/nothing.do").startsWith("404"));
	}

	@Test
	public void controllerErrorGoesToTheAppsExceptionHandler() throws Exception {
		// The status is 200 because onError returns a body in place of the failed void method.
		assertEquals("200\nhandled: boom", EmapServer.get("/sys/ctl/fail.do"));
	}

	@Test
	public void reloadedAppMapsItsGlobalPathAgain() throws Exception {
		IEmapApp app = AppManager.getInstance().getApp("ctl");
		// The app is reloaded and checked with checkInitialized before its status and its global
		// path are tested again.
		app.reload();
		app.checkInitialized();
		assertEquals(EmapAppStatus.VALID, app.getStatus());
		String r = EmapServer.get("/ctlGlobal.do");
		assertTrue(r, r.contains("\"app\":\"ctl\""));
	}
}

/** The app's controller (copied to the app's classes/). */
@Controller
class CtlAppController {

	@RequestMapping("/hello.do")
	@ResponseBody
	public String hello() {
		// currentApp() gives the app the request runs in, "ctl" for /sys/ctl/hello.do.
		return "hello from " + AppManager.currentApp().getName();
	}

	@RequestMapping("/greet.do")
	@ResponseBody
	public String greet(String who) {
		// who is bound from the request parameter of that name; when it is absent it is null and
		// the answer reads "hello null".
		return "hello " + who;
	}

	@EmapAppGlobalMapping
	@RequestMapping("/ctlGlobal.do")
	@ResponseBody
	public Map<String, String> global() {
		// The Map is written as JSON, which the test reads as "app":"ctl".
		return Collections.singletonMap("app", AppManager.currentApp().getName());
	}

	@RequestMapping("/fail.do")
	public void fail() {
		// The exception leaves the method with no response written, so it goes to onError below.
		throw new IllegalStateException("boom");
	}

	@ExceptionHandler(IllegalStateException.class)
	@ResponseBody
	public String onError(IllegalStateException ex) {
		// For /sys/ctl/fail.do this gives "handled: boom".
		return "handled: " + ex.getMessage();
	}
}
