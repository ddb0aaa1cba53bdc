package com.solrifen.emap.biz.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.emap.EmapHandlerMappingTest;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.pedestal.core.AppManager;

public class TaskManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	/** A task of the ROOT app (a class the app's loader sees through its parent). */
	public static class CountTask implements IEmapTask {
		static final AtomicInteger ticks = new AtomicInteger();
		static volatile String app;

		@TaskScheduled(cron = "* * * * * ?", cluster = false)
		public void tick() {
			app = AppManager.currentApp().getName();
			ticks.incrementAndGet();
		}

		static final AtomicInteger methodTicks = new AtomicInteger();

		@TaskScheduled(methodCron = "getTockCron", cluster = false)
		public void tock() {
			methodTicks.incrementAndGet();
		}

		public String getTockCron() {
			return "* * * * * ?";
		}

		@TaskScheduled(cron = "* * * * * ?", methodCron = "getTockCron", cluster = false)
		public void both() {
		}
	}

	@Test
	public void platformTaskFiresOnItsCron() throws Exception {
		// AppSyncTask.execAppSync (@TaskScheduled cron "0/6 * * * * ?"), a bean of the emap context picked up by ROOT
		Scheduler scheduler = new StdSchedulerFactory().getScheduler("EmapScheduler");
		JobKey key = new JobKey("execAppSync", "ROOT/appSyncTask");
		final CountDownLatch fired = new CountDownLatch(1);
		final JobExecutionException[] error = new JobExecutionException[1];
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "TaskManagerTest";
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException ex) {
				error[0] = ex;
				fired.countDown();
			}
		}, KeyMatcher.keyEquals(key));
		try {
			assertTrue("the job didn't fire in 20s", fired.await(20, TimeUnit.SECONDS));
			assertNull(error[0]);
		} finally {
			scheduler.getListenerManager().removeJobListener("TaskManagerTest");
		}
	}

	@Test
	public void resetTaskSchedulesAndRemoveTaskStops() throws Exception {
		final CountTask task = new CountTask();
		AppManager.call("ROOT", () -> {
			TaskManager.resetTask("countTask", task, "tick");
			TaskManager.resetTask("countTask", task, "tock");
			TaskManager.resetTask("countTask", task, "both");
			return null;
		});
		long end = System.currentTimeMillis() + 20000L;
		while ((CountTask.ticks.get() < 2 || CountTask.methodTicks.get() < 2) && System.currentTimeMillis() < end) {
			Thread.sleep(200L);
		}
		assertTrue(CountTask.ticks.get() >= 2);
		assertTrue(CountTask.methodTicks.get() >= 2);
		assertEquals("ROOT", CountTask.app);

		assertTrue(AppManager.call("ROOT", () -> TaskManager.removeTask("countTask", CountTask.class, "tick", false)));
		assertTrue(AppManager.call("ROOT", () -> TaskManager.removeTask("countTask", CountTask.class, "tock", false)));
		// cron and methodCron both set: refused, never scheduled
		assertFalse(AppManager.call("ROOT", () -> TaskManager.removeTask("countTask", CountTask.class, "both", false)));
		Thread.sleep(1200L);
		int ticks = CountTask.ticks.get();
		Thread.sleep(2200L);
		assertEquals(ticks, CountTask.ticks.get());
		assertFalse(AppManager.call("ROOT", () -> TaskManager.removeTask("countTask", CountTask.class, "tick", false)));
	}

	/** A task bean of an app of its own: its class is generated in that app's loader and runs in that app. */
	@Test
	public void appTaskRunsInItsApp() throws Exception {
		EmapHandlerMappingTest.addApp("tasks", AppTask.class);
		long end = System.currentTimeMillis() + 20000L;
		while (!"tasks".equals(System.getProperty(AppTask.FLAG)) && System.currentTimeMillis() < end) {
			Thread.sleep(200L);
		}
		assertEquals("tasks", System.getProperty(AppTask.FLAG));
	}

}
