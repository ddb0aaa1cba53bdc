package com.solrifen.emap.biz.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.quartz.CronExpression;

public class MonitorTest {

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
		assertEquals("0/2 * * ?", cron.substring(cron.indexOf(' ', cron.indexOf(' ') + 1) + 1));
	}
}
