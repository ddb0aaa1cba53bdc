/*
 * A Spring component that exposes two task methods, each of which logs a warning line.
 */
package com.solrifen.emap.biz.task;

import com.solrifen.emap.base.core.EmapTool;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SampleTask implements IEmapTask{
	private static final Logger LOG = EmapTool.getLog();

	public void task1() {

		LOG.warn("task is doing.");
	}
	
	public void task2() {

		LOG.warn("ram task is doing.");
	}
}
