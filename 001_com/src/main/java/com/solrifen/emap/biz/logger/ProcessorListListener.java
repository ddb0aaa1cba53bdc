/*
 * Connects the log processor list to worker threads. LoggerTask creates the list with a list-less
 * instance as its listener. When the list reports that it needs firing, action starts a new thread
 * running an instance bound to that list, and its run drains the list through
 * LoggerTask.processLogger. The list-less instance's run does nothing.
 */
package com.solrifen.emap.biz.logger;

import com.solrifen.emap.base.core.ThreadManager;

import self.micromagic.util.container.DoubleBufferList;

/**
 * 处理日志处理器列表的监听对象.
 */
class ProcessorListListener implements DoubleBufferList.Listener, Runnable {

	private static ThreadManager threadManager = ThreadManager.getInstance();

	private DoubleBufferList<ILoggerProcessor> list;

	public ProcessorListListener() {
		super();
	}

	private ProcessorListListener(DoubleBufferList<ILoggerProcessor> list) {
		this.list = list;
	}

	@Override
	public void run() {
		if (list != null) {
			LoggerTask.processLogger(list);
		}
	}

	public boolean needFire(DoubleBufferList<?> list) {
		return list.needFireAction();
	}

	public void action(DoubleBufferList<?> list) {
		DoubleBufferList<ILoggerProcessor> tmp = (DoubleBufferList<ILoggerProcessor>) list;
		threadManager.newThreadInvoke(new ProcessorListListener(tmp));
	}

	public void afterEmpty(DoubleBufferList<?> list) {
	}

}
