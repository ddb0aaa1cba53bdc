/*
 * Routes c3p0's mchange logging to Logback by wrapping loggers taken from the shared Logback
 * context.
 */
package com.solrifen.emap.dao.log;

import ch.qos.logback.classic.LoggerContext;

import com.mchange.v2.log.MLog;
import com.mchange.v2.log.MLogger;

import org.slf4j.LoggerFactory;

/**
 * Logback-relying MLog replacement.
 */
public class LogbackImpl extends MLog {
    /**
     * Resolved once at class load, and the cast fails unless slf4j is bound to Logback.
     */
    static LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

    public MLogger getMLogger(String name) {
        return new LogbackLogger(context.getLogger(name));
    }

    public MLogger getMLogger(Class cl) {
        return new LogbackLogger(context.getLogger(cl));
    }

    /**
     * The no-argument form wraps the Logback logger named "ROOT".
     */
    public MLogger getMLogger() {
        return new LogbackLogger(context.getLogger("ROOT"));
    }
}
