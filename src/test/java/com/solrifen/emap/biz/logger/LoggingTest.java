/*
 * Starts the server and follows log events along two paths. The first is the in-memory log that
 * PlatformEnv.printLog dumps, which keeps events only while LOGGER_VALID_FLAG is true. The second
 * is the emapLogger logger fed by LoggerTask, where events from MARK_PREFIX loggers don't appear.
 * Both checks change JVM-wide state and restore the flag or detach the appender afterwards.
 */
package com.solrifen.emap.biz.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.base.platform.PlatformEnv;

import self.micromagic.util.Utility;

public class LoggingTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	/** logback.xml -> core.ext.EmapLogAppender -> EmapBaseImpl.getEmapLogAppender -> the "emap_memory" memory log. */
	@Test
	public void logEventsReachTheMemoryLogWhileItIsOn() throws Exception {
		Logger log = LoggerFactory.getLogger(LoggingTest.class);
		Utility.setProperty(PlatformEnv.LOGGER_VALID_FLAG, "true");
		try {
			log.warn("memory log check A");
			StringWriter out = new StringWriter();
			PlatformEnv.printLog(out, true);
			assertTrue(out.toString(), out.toString().contains(
					"[WARN] [main] " + LoggingTest.class.getName() + ".logEventsReachTheMemoryLogWhileItIsOn(LoggingTest.java:"));
			assertTrue(out.toString(), out.toString().contains(") memory log check A"));
		} finally {
			// Set back in finally, so that a failed assertion does not leave the memory log
			// collecting for the tests that follow.
			Utility.setProperty(PlatformEnv.LOGGER_VALID_FLAG, "false");
		}
		log.warn("memory log check B");
		StringWriter out = new StringWriter();
		PlatformEnv.printLog(out, true);
		// Once the flag is off, the dump is empty: event B is not there, and neither is event A.
		assertEquals("", out.toString());
	}

	/** The logger sys app (apps/emapLogger) set LoggerTask's factory: an error and the info before it come out as its lines, marks don't. */
	@Test
	public void loggerAppWritesErrorInfoButForMarks() throws Exception {
		assertTrue(LoggerTask.isValid());
		ListAppender<ILoggingEvent> lines = new ListAppender<ILoggingEvent>();
		lines.start();
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("emapLogger")).addAppender(lines);
		LoggerFactory.getLogger(EmapLogbackAppender.MARK_PREFIX + "test").error("task check mark");
		LoggerFactory.getLogger(LoggingTest.class).info("task check info");
		LoggerFactory.getLogger(LoggingTest.class).error("task check error");
		String found = "";
		// Lines can arrive after the log calls return, so this checks up to 100 times at 100 ms
		// (about 10 s) until the error line shows up.
		for (int i = 0; i < 100 && !found.contains("task check error"); i++) {
			Thread.sleep(100L);
			synchronized (lines) {
				// The list is read under its own lock because the appender adds events while
				// holding that lock. The regex strips the leading "error-info [..] ... user=... "
				// part, so each line reads like "INFO [main] task check info".
				found = lines.list.stream().map(ILoggingEvent::getFormattedMessage).filter(m -> m.contains("task check"))
						.map(m -> m.replaceAll("^error-info \\[\\w+\\] .* user=\\S+ ", "")).collect(Collectors.joining(", "));
			}
		}
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("emapLogger")).detachAppender(lines);
		assertEquals("INFO [main] task check info, ERROR [main] task check error", found);
	}
}
