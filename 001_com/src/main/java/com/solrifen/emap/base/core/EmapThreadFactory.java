/*
 * Builds the threads for emap's executors. Each factory takes a pool number from a class-wide
 * counter when it is constructed and numbers its own threads from 1, so names read like
 * emap-pool-2-thread-3. Every thread is a daemon at normal priority. Its context ClassLoader is
 * the loader of this class, not the creating thread's.
 */
package com.solrifen.emap.base.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池使用的线程工厂.
 * 生成的线程为守护线程, 并使用加载emap的ClassLoader作为上下文ClassLoader,
 * 以免线程持有某个应用的ClassLoader.
 */
public class EmapThreadFactory
		implements ThreadFactory {

	private static final AtomicInteger poolNumber = new AtomicInteger(1);

	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;
	private final ThreadGroup group;

	public EmapThreadFactory() {
		SecurityManager s = System.getSecurityManager();
		this.group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
		this.namePrefix = "emap-pool-" + poolNumber.getAndIncrement() + "-thread-";
	}

	public Thread newThread(Runnable r) {
		Thread t = new Thread(this.group, r, this.namePrefix + this.threadNumber.getAndIncrement());
		t.setDaemon(true);
		if (t.getPriority() != Thread.NORM_PRIORITY) {
			t.setPriority(Thread.NORM_PRIORITY);
		}
		t.setContextClassLoader(EmapThreadFactory.class.getClassLoader());
		return t;
	}

}
