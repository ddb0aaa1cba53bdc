/*
 * Starts the server and drives TaskManager through Quartz. It waits for a platform job to fire,
 * schedules and removes bean methods by hand inside ROOT, runs a cluster task through the JDBC job
 * store, and adds an app holding AppTask. Task beans record each run in static counters or system
 * properties. The tests poll these with deadlines because jobs run on scheduler threads.
 */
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
import org.quartz.SchedulerMetaData;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.jdbcjobstore.JobStoreTX;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.pedestal.core.AppManager;

public class TaskManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	/** A task of the ROOT app (a class the app's loader sees through its parent). */
	public static class CountTask implements IEmapTask {
		/**
		 * Static, so every instance shares the counter; AtomicInteger and volatile make the
		 * scheduler thread's writes visible to the test thread.
		 */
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

		/**
		 * Named by tock's methodCron; returns a cron that fires every second.
		 */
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
		// Counts down on the first finished run of this one job key and keeps that run's
		// exception, if there was one.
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
			// Removed by name in finally, so the listener does not stay on the shared scheduler
			// after this test.
			scheduler.getListenerManager().removeJobListener("TaskManagerTest");
		}
	}

	@Test
	public void resetTaskSchedulesAndRemoveTaskStops() throws Exception {
		final CountTask task = new CountTask();
		// resetTask runs inside AppManager.call, so the jobs belong to ROOT; tick then reports
		// ROOT as the current app.
		AppManager.call("ROOT", () -> {
			TaskManager.resetTask("countTask", task, "tick");
			TaskManager.resetTask("countTask", task, "tock");
			TaskManager.resetTask("countTask", task, "both");
			return null;
		});
		long end = System.currentTimeMillis() + 20000L;
		// Waits up to 20 s for at least two runs of both tick and tock.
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
		// Waits past any run already under way, takes the count, then waits for more than two cron
		// periods: an unchanged count shows that tick no longer fires.
		Thread.sleep(1200L);
		int ticks = CountTask.ticks.get();
		Thread.sleep(2200L);
		assertEquals(ticks, CountTask.ticks.get());
		// Removing the same task a second time returns false.
		assertFalse(AppManager.call("ROOT", () -> TaskManager.removeTask("countTask", CountTask.class, "tick", false)));
	}

	/** A task left at the default cluster=true. */
	public static class ClusterTask implements IEmapTask {
		static final AtomicInteger ticks = new AtomicInteger();

		@TaskScheduled(cron = "* * * * * ?")
		public void tick() {
			ticks.incrementAndGet();
		}
	}

	/** In cluster mode a cluster=true task runs in its app's scheduler over the JDBC job store (QRTZ_ tables). */
	@Test
	public void clusterTaskRunsThroughTheJdbcJobStore() throws Exception {
		// context.cluster is switched on only for this test and set back in finally, to "false"
		// when it had no value.
		String old = EmapTool.getProperty("context.cluster");
		EmapTool.setProperty("context.cluster", "true");
		try {
			final ClusterTask task = new ClusterTask();
			AppManager.call("ROOT", () -> {
				TaskManager.resetTask("clusterTask", task, "tick");
				return null;
			});
			long end = System.currentTimeMillis() + 20000L;
			while (ClusterTask.ticks.get() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(200L);
			}
			assertTrue(ClusterTask.ticks.get() >= 2);
			// The cluster scheduler is found by a name built from the WAR name and the app name.
			SchedulerMetaData meta = new StdSchedulerFactory().getScheduler(
					"EmapClusterScheduler2-" + EmapContext.WAR_NAME + "-ROOT").getMetaData();
			assertEquals(JobStoreTX.class, meta.getJobStoreClass());
			assertTrue(meta.isJobStoreClustered());
			assertTrue(AppManager.call("ROOT", () -> TaskManager.removeTask("clusterTask", ClusterTask.class, "tick", true)));
		} finally {
			EmapTool.setProperty("context.cluster", old == null ? "false" : old);
		}
	}

	/** A task bean of an app of its own: its class is generated in that app's loader and runs in that app. */
	@Test
	public void appTaskRunsInItsApp() throws Exception {
		// Adds an app named tasks that holds AppTask; its tick writes the current app's name into
		// the AppTask.FLAG property, which is polled here for up to 20 s.
		EmapHandlerMappingTest.addApp("tasks", AppTask.class);
		long end = System.currentTimeMillis() + 20000L;
		while (!"tasks".equals(System.getProperty(AppTask.FLAG)) && System.currentTimeMillis() < end) {
			Thread.sleep(200L);
		}
		assertEquals("tasks", System.getProperty(AppTask.FLAG));
	}

}
