/*
 * Creates or refreshes a Quartz job at a scheduled time. createJob first sleeps until createTime
 * and then picks one of three modes. With no job class, it starts the scheduler. With a key map,
 * it schedules an in-memory job. Otherwise it schedules a clustered job under TaskManager's
 * per-app lock. Each path locks the scheduler and does nothing once the scheduler is shut down.
 */
package com.solrifen.emap.biz.task;

import java.util.Map;
import java.util.concurrent.Callable;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

import self.micromagic.util.StringTool;

/**
 * 延迟创建Job任务的辅助类.
 */
class JobDelayCreater {
	public JobDelayCreater(Scheduler sched, Class<?> jobClass, long createTime,
	                       String jobName, String group, String cron, Map<JobKey, Boolean> keys) {
		this.jobClass = jobClass;
		this.sched = sched;
		this.createTime = createTime;
		this.jobName = jobName;
		this.group = group;
		this.cron = cron;
		this.keys = keys;
	}

	public void createJob() throws SchedulerException {
		// Sleeps only when the delay is over 7 ms. An interrupt ends the wait early, and creation
		// then proceeds anyway.
		long waitTime = createTime - System.currentTimeMillis();
		if (waitTime > 7) {
			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException ex) {
				// Nothing.
			}
		}
		// A null jobClass marks this instance as the scheduler starter, not a job creator.
		if (jobClass == null) {
			synchronized (sched) {
				if (!sched.isShutdown()) {
					sched.start();
				}
			}
		} else if (keys != null) {
			// In-memory jobs are scheduled only when a cron expression exists; an empty cron
			// leaves things untouched.
			if (!StringTool.isEmpty(cron)) {
				createRamJob();
			}
		} else {
			// The group must contain '/' or substring(0, -1) throws. For example, "app1/myBean"
			// locks on app "app1".
			final int index = group.indexOf('/');
			String appName = group.substring(0, index);
			TaskManager.lockAndModifyJob(appName,
					new Callable<Void>() {
						public Void call() throws SchedulerException {
							createClusterJob();
							return null;
						}
					});
		}
	}

	private void createRamJob() throws SchedulerException {
		// Locks keys first, then sched. An empty key map skips creation entirely.
		synchronized (keys) {
			if (keys.isEmpty()) {
				return;
			}
			synchronized (sched) {
				if (!sched.isShutdown()) {
					JobKey tmpKey = new JobKey(jobName, group);
					Boolean exists = keys.get(tmpKey);
					// A key already marked TRUE means the job was scheduled before, so the old job
					// is deleted and then recreated; otherwise the key is marked.
					if (Boolean.TRUE.equals(exists)) {
						sched.deleteJob(tmpKey);
					} else {
						keys.put(tmpKey, true);
					}
					createJob0();
				}
			}
		}
	}

	private void createClusterJob() throws SchedulerException {
		synchronized (sched) {
			if (!sched.isShutdown()) {
				Trigger trigger = sched.getTrigger(new TriggerKey(jobName, group));
				if (trigger != null) {
					// The trigger description holds the cron it was built with, so an unchanged
					// cron leaves the job alone. A changed or null cron deletes the job, and it is
					// recreated only when the new cron is non-empty.
					if (cron == null || !cron.equals(trigger.getDescription())) {
						sched.deleteJob(new JobKey(jobName, group));
						if (!StringTool.isEmpty(cron)) {
							createJob0();
						}
					}
				} else if (!StringTool.isEmpty(cron)) {
					createJob0();
				}
			}
		}
	}

	private void createJob0() throws SchedulerException {
		@SuppressWarnings("unchecked")
		Class<? extends Job> tmpClass = (Class<? extends Job>) jobClass;
		// Job and trigger share the same name and group, which is what getTrigger and deleteJob
		// look up above.
		JobDetail job = JobBuilder.newJob(tmpClass).withIdentity(jobName, group).build();
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobName, group)
				.withSchedule(CronScheduleBuilder.cronSchedule(cron)).withDescription(cron).build();
		sched.scheduleJob(job, trigger);
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getTaskName() {
		if (jobClass == null) {
			// Names the scheduler-start entry by the app name held in jobName.
			return "app [" + jobName + "]'s scheduler.";
		} else {
			return jobClass.getName() + "/" + jobName;
		}
	}

	private final Class<?> jobClass;
	private final Scheduler sched;
	private final long createTime;
	private final String jobName;
	private final String group;
	private final String cron;
	private final Map<JobKey, Boolean> keys;

}
