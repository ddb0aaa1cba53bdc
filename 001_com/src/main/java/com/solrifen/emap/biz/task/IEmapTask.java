package com.solrifen.emap.biz.task;

/**
 * 平台任务的标识接口.
 * 实现此接口的spring bean中, 带有TaskScheduled注解的方法会被TaskManager作为定时任务执行.
 */
public interface IEmapTask {
}
