/*
 * Checks cross-app delivery on EmapEventBus. listen registers a listener inside a given app, and
 * fire sends an event from a given app. Listeners push one formatted line per event into a queue
 * that the test polls. The server is shared across tests, so each test uses its own subjects.
 */
package com.solrifen.emap.base.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.pedestal.core.AppManager;

public class EmapEventBusTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	/** Registers, in the app, a listener that queues "subject|opt|content|firing app". */
	private static BlockingQueue<String> listen(String appName, final String subject) {
		// Capacity 10; add throws once the queue is full.
		final BlockingQueue<String> got = new ArrayBlockingQueue<String>(10);
		// Registered inside AppManager.call, so the listener belongs to appName.
		AppManager.call(appName, () -> {
			EmapEventBus.registerListener(subject, (s, opt, content, app) ->
					got.add(s + "|" + EmapEventBus.getCommonOpt(opt) + "|" + content + "|" + app.getName()));
			return null;
		});
		return got;
	}

	private static void fire(String appName, final String subject, final int opt) {
		AppManager.call(appName, () -> {
			// The singleton map prints as "{id=7}", which is the content part of the expected
			// lines.
			EmapEventBus.fireEvent(subject, opt, Collections.singletonMap("id", "7"));
			return null;
		});
	}

	@Test
	public void eventFiredInOneAppReachesTheListenerOfAnother() throws Exception {
		BlockingQueue<String> got = listen("demo", "jobE.changed");
		// Fired from ROOT and heard by demo's listener; the last field is the firing app, "ROOT".
		fire("ROOT", "jobE.changed", EmapEventBus.EVENT_OPT_MODIFY);
		assertEquals("jobE.changed|" + EmapEventBus.EVENT_OPT_MODIFY + "|{id=7}|ROOT", got.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void keptEventReachesListenersRegisteredLater() throws Exception {
		// KEEP is OR-ed onto ADD; getCommonOpt strips it, so the listener sees plain
		// EVENT_OPT_ADD.
		fire("demo", "jobE.kept", EmapEventBus.EVENT_OPT_ADD | EmapEventBus.EVENT_OPT_KEEP);
		fire("demo", "jobE.plain", EmapEventBus.EVENT_OPT_ADD);
		// Gives both events time to be fired before any listener exists.
		Thread.sleep(500L);
		BlockingQueue<String> kept = listen("ROOT", "jobE.kept");
		BlockingQueue<String> plain = listen("ROOT", "jobE.plain");
		assertEquals("jobE.kept|" + EmapEventBus.EVENT_OPT_ADD + "|{id=7}|demo", kept.poll(10, TimeUnit.SECONDS));
		// Without KEEP, an event fired before registration is not delivered; the test waits 1
		// second to be sure.
		assertNull(plain.poll(1, TimeUnit.SECONDS));
		// once delivered to an app, a kept event isn't delivered there again; a subject is one listener per app
		try {
			// A second listener for the same subject in ROOT must be rejected, with the subject
			// named in the message.
			listen("ROOT", "jobE.kept");
			fail();
		} catch (IllegalArgumentException ex) {
			assertTrue(ex.getMessage().contains("jobE.kept"));
		}
	}
}
