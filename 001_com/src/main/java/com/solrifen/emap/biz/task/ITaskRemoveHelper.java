package com.solrifen.emap.biz.task;

import org.quartz.Scheduler;

/**
 * 移除任务项的辅助类.
 */
public interface ITaskRemoveHelper {
	/**
	 * 移除应用中的一个任务项.
	 */
	void removeTask(Scheduler scheduler);

}
