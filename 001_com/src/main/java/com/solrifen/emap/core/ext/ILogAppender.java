package com.solrifen.emap.core.ext;

import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * 日志输出者, 由基础环境提供给logback的配置使用.
 */
public interface ILogAppender {

	/**
	 * 输出一条日志.
	 */
	void doAppend(ILoggingEvent event);

	/**
	 * 获取输出者的名称.
	 */
	String getName();

	/**
	 * 设置输出者的名称.
	 */
	void setName(String name);

}
