/*
 * Logback appender that forwards each event to the emap appender the running base returns for this
 * appender's name, and drops events while no base is set.
 */
package com.solrifen.emap.core.ext;

import com.solrifen.emap.core.IEmapBase;
import com.solrifen.emap.core.Tool;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

/**
 * logback的日志输出者, 在logback的配置中使用.
 * 将日志交给当前基础环境中同名的emap日志输出者(IEmapBase.getEmapLogAppender),
 * 基础环境尚未启动时日志会被忽略.
 */
public class EmapLogAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

	protected void append(ILoggingEvent event) {
		IEmapBase base;
		try {
			base = Tool.getEmapBase();
		} catch (IllegalStateException ex) {
			// 基础环境尚未启动
			return;
		}
		base.getEmapLogAppender(this.getName()).doAppend(event);
	}

}
