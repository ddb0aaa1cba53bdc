/*
 * Marks an error raised while a log entry was being processed.
 */
package com.solrifen.emap.biz.logger;

/**
 * 记录日志时出现的错.
 */
public class LoggerException extends Exception {
	private static final long serialVersionUID = 1L;

	public LoggerException(Throwable origin) {
		super(origin);
	}
}
