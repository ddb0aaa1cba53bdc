/*
 * Removes one scheduled task from Quartz by delegating to TaskManager.removeTask with a stored
 * group and method name. Generated placeholder jobs call it when they fire.
 */
package com.solrifen.emap.biz.task;

import org.quartz.Scheduler;

/**
 * Emap任务项的移除的辅助类.
 */
class EmapTaskRemoveHelper implements ITaskRemoveHelper {
	EmapTaskRemoveHelper(String groupName, String methodName) {
		this.methodName = methodName;
		this.groupName = groupName;
	}

	public void removeTask(Scheduler scheduler) {
		// The method name is passed in the job-name position, matching how EmapJob removes jobs by
		// key name.
		TaskManager.removeTask(groupName, methodName, scheduler);
	}

	private final String groupName;
	private final String methodName;

}
