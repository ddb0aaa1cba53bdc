package com.solrifen.emap.biz.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
			Utility.setProperty(PlatformEnv.LOGGER_VALID_FLAG, "false");
		}
		log.warn("memory log check B");
		StringWriter out = new StringWriter();
		PlatformEnv.printLog(out, true);
		assertEquals("", out.toString());
	}

	/** With a logger factory set, every event goes to processInfoLogger and, but for marks, to an error-info logger. */
	@Test
	public void loggerTaskGetsEveryEventAndErrorInfoButForMarks() throws Exception {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final Object noop = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ILoggerProcessor.class}, (proxy, method, args) -> null);
		ILoggerFactory factory = (ILoggerFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ILoggerFactory.class}, (proxy, method, args) -> {
					if (method.getName().equals("processInfoLogger") || method.getName().equals("createErrorInfoLogger")) {
						String msg = String.valueOf(args[2] instanceof ch.qos.logback.classic.spi.ILoggingEvent
								? ((ch.qos.logback.classic.spi.ILoggingEvent) args[2]).getFormattedMessage()
								: ((ch.qos.logback.classic.spi.ILoggingEvent) args[3]).getFormattedMessage());
						if (msg.startsWith("task check")) {
							calls.add(method.getName() + (args[2] instanceof String ? ":" + args[1] : "") + ":" + msg);
						}
					}
					return method.getName().startsWith("create") ? noop : null;
				});
		LoggerTask.setLoggerFactory(factory);
		try {
			assertTrue(LoggerTask.isValid());
			LoggerFactory.getLogger(LoggingTest.class).info("task check info");
			LoggerFactory.getLogger(LoggingTest.class).error("task check error");
			LoggerFactory.getLogger(EmapLogbackAppender.MARK_PREFIX + "test").error("task check mark");
		} finally {
			LoggerTask.destroy();
		}
		assertFalse(LoggerTask.isValid());
		assertEquals("[processInfoLogger:task check info, createErrorInfoLogger:INFO:task check info, "
				+ "processInfoLogger:task check error, createErrorInfoLogger:ERROR:task check error, "
				+ "processInfoLogger:task check mark]", calls.toString());
	}
}
