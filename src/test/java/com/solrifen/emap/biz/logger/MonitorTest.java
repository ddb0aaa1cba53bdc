/*
 * Starts a local MessageCollector and points MessageSender at it through a system property before
 * the server starts. It then fires ROOT's send job by hand and waits until the collector has the
 * message with type "A2". A second check covers the cron string that Monitor gives this job.
 */
package com.solrifen.emap.biz.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronExpression;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.security.MessageSender;
import com.solrifen.emap.pedestal.core.AppManager;
import com.solrifen.mo.MessageCollector;

import self.micromagic.dbvm.DataBaseLocker;

public class MonitorTest {

	private static MessageCollector collector;

	@BeforeClass
	public static void start() throws Exception {
		collector = MessageCollector.start(0);
		// Set before EmapServer.start, so the address is in place before any of the server's tasks
		// run.
		System.setProperty(MessageSender.SEND_URL_FLAG, collector.getUrl());
		EmapServer.start();
	}

	@AfterClass
	public static void stop() {
		collector.stop();
	}

	/** The ROOT task execSendInfo (Monitor.sendInfo(true)) run by the scheduler: its "A2" message reaches the collector decrypted. */
	@Test
	public void sendTaskMessageArrivesAtTheCollector() throws Exception {
		Scheduler scheduler = new StdSchedulerFactory().getScheduler("EmapScheduler");
		JobKey key = new JobKey("execSendInfo", "ROOT/monitor");
		long end = System.currentTimeMillis() + 20000L;
		while (!scheduler.checkExists(key) && System.currentTimeMillis() < end) {
			Thread.sleep(200L); // TaskManager creates the jobs some seconds after the start
		}
		// Runs the job now and does not wait for its cron; if the job still doesn't exist after
		// the wait, Quartz throws here.
		scheduler.triggerJob(key);
		String[] msg = null;
		// Polls every 200 ms against the same 20 s deadline and keeps the last collected message
		// whose second field is "A2".
		for (; msg == null && System.currentTimeMillis() < end; Thread.sleep(200L)) {
			for (String[] m : collector.getMessages()) {
				msg = "A2".equals(m[1]) ? m : msg;
			}
		}
		assertTrue("nothing arrived in 20s", msg != null);
		assertEquals(Arrays.asList("2", "A2", EmapContext.getSchoolId(), DataBaseLocker.getRuntimeName(), EmapContext.WAR_NAME,
				EmapContext.getVersion()), Arrays.asList(msg).subList(0, 6));
		// The seventh field is a summary whose parts are joined by the \1 control character; its
		// second part must equal the number of loaded apps.
		String[] summary = msg[6].split("\1");
		assertEquals("1", summary[0]);
		assertEquals(String.valueOf(AppManager.getInstance().getApps().length), summary[1]);
	}

	/** The send task's cron (TaskScheduled methodCron): a fixed second and a minute in 15..44, every two hours. */
	@Test
	public void sendTaskCronIsAValidStableQuartzExpression() throws Exception {
		String cron = Monitor.getSendTaskCron();
		assertTrue(cron, CronExpression.isValidExpression(cron));
		assertEquals(cron, Monitor.getSendTaskCron());
		String[] parts = cron.split(" ");
		int s = Integer.parseInt(parts[0]);
		int m = Integer.parseInt(parts[1]);
		assertTrue(cron, s >= 0 && s < 60 && m >= 15 && m < 45);
		// Takes everything after the second space, that is the hour, day-of-month, month and
		// day-of-week fields: even hours, any day.
		assertEquals("0/2 * * ?", cron.substring(cron.indexOf(' ', cron.indexOf(' ') + 1) + 1));
	}
}
