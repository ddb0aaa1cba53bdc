/*
 * A separate class loader that holds each placeholder job class generated for an app that was not
 * found.
 */
package com.solrifen.emap.biz.task;

/**
 * 空任务使用的类加载器.
 */
class EmptyTaskClassLoader extends ClassLoader {
	EmptyTaskClassLoader(ClassLoader parent) {
		super(parent);
	}
}
