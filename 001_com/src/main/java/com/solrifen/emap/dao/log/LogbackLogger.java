/*
 * Adapts c3p0's MLogger interface to a logback Logger. The log, logp, logrb, entering, exiting,
 * throwing and level-named calls all end in doLog. doLog maps the MLevel with toLevel and returns
 * early when that level is disabled. It then formats any parameters with MessageFormat and hands
 * the text to logback, giving this class's name as the location boundary. withSource prefixes the
 * source class and method, and logrb first looks the message up in a resource bundle. Handlers and
 * filters are not supported, and the parent-handler flag maps to logback additivity.
 */
package com.solrifen.emap.dao.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.mchange.v2.log.MLevel;
import com.mchange.v2.log.MLogger;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.spi.LocationAwareLogger;

/**
 * 将c3p0的日志输出到logback的日志对象.
 */
public class LogbackLogger implements MLogger {
    /**
     * Passed to logback as the caller boundary, so caller data skips the frames inside this
     * adapter and reports the c3p0 code that called it.
     */
    private static final String FQCN = LogbackLogger.class.getName();

    private final Logger logger;

    public LogbackLogger(Logger logger) {
        this.logger = logger;
    }

    public String getName() {
        return this.logger.getName();
    }

    public void log(MLevel level, String msg) {
        this.doLog(level, msg, null, null);
    }

    public void log(MLevel level, String msg, Object param) {
        // A single parameter is wrapped in a one-element array so that it fills {0} in the message
        // pattern.
        this.doLog(level, msg, new Object[] {param}, null);
    }

    public void log(MLevel level, String msg, Object[] params) {
        this.doLog(level, msg, params, null);
    }

    public void log(MLevel level, String msg, Throwable t) {
        this.doLog(level, msg, null, t);
    }

    public void logp(MLevel level, String srcClass, String srcMeth, String msg) {
        this.doLog(level, withSource(srcClass, srcMeth, msg), null, null);
    }

    public void logp(MLevel level, String srcClass, String srcMeth, String msg, Object param) {
        this.doLog(level, withSource(srcClass, srcMeth, msg), new Object[] {param}, null);
    }

    public void logp(MLevel level, String srcClass, String srcMeth, String msg, Object[] params) {
        this.doLog(level, withSource(srcClass, srcMeth, msg), params, null);
    }

    public void logp(MLevel level, String srcClass, String srcMeth, String msg, Throwable t) {
        this.doLog(level, withSource(srcClass, srcMeth, msg), null, t);
    }

    public void logrb(MLevel level, String srcClass, String srcMeth, String rb, String msg) {
        // The bundle lookup happens before the source prefix is added, so the key looked up is the
        // bare msg.
        this.doLog(level, withSource(srcClass, srcMeth, fromBundle(rb, msg)), null, null);
    }

    public void logrb(MLevel level, String srcClass, String srcMeth, String rb, String msg, Object param) {
        this.doLog(level, withSource(srcClass, srcMeth, fromBundle(rb, msg)), new Object[] {param}, null);
    }

    public void logrb(MLevel level, String srcClass, String srcMeth, String rb, String msg, Object[] params) {
        this.doLog(level, withSource(srcClass, srcMeth, fromBundle(rb, msg)), params, null);
    }

    public void logrb(MLevel level, String srcClass, String srcMeth, String rb, String msg, Throwable t) {
        this.doLog(level, withSource(srcClass, srcMeth, fromBundle(rb, msg)), null, t);
    }

    public void entering(String srcClass, String srcMeth) {
        this.doLog(MLevel.FINER, withSource(srcClass, srcMeth, "ENTRY"), null, null);
    }

    public void entering(String srcClass, String srcMeth, Object param) {
        // The parameter fills {0}, giving text such as "[Pool.get] ENTRY value".
        this.doLog(MLevel.FINER, withSource(srcClass, srcMeth, "ENTRY {0}"), new Object[] {param}, null);
    }

    public void entering(String srcClass, String srcMeth, Object[] params) {
        // The pattern gets one placeholder per parameter: two parameters give "ENTRY {0} {1}",
        // while a null or empty array gives plain "ENTRY" with no formatting.
        StringBuilder buf = new StringBuilder("ENTRY");
        for (int i = 0; params != null && i < params.length; i++) {
            buf.append(" {").append(i).append('}');
        }
        this.doLog(MLevel.FINER, withSource(srcClass, srcMeth, buf.toString()), params, null);
    }

    public void exiting(String srcClass, String srcMeth) {
        this.doLog(MLevel.FINER, withSource(srcClass, srcMeth, "RETURN"), null, null);
    }

    public void exiting(String srcClass, String srcMeth, Object result) {
        this.doLog(MLevel.FINER, withSource(srcClass, srcMeth, "RETURN {0}"), new Object[] {result}, null);
    }

    public void throwing(String srcClass, String srcMeth, Throwable t) {
        this.doLog(MLevel.FINER, withSource(srcClass, srcMeth, "THROW"), null, t);
    }

    public void severe(String msg) {
        this.doLog(MLevel.SEVERE, msg, null, null);
    }

    public void warning(String msg) {
        this.doLog(MLevel.WARNING, msg, null, null);
    }

    public void info(String msg) {
        this.doLog(MLevel.INFO, msg, null, null);
    }

    public void config(String msg) {
        this.doLog(MLevel.CONFIG, msg, null, null);
    }

    public void fine(String msg) {
        this.doLog(MLevel.FINE, msg, null, null);
    }

    public void finer(String msg) {
        this.doLog(MLevel.FINER, msg, null, null);
    }

    public void finest(String msg) {
        this.doLog(MLevel.FINEST, msg, null, null);
    }

    public boolean isLoggable(MLevel level) {
        Level lv = toLevel(level);
        // OFF is never loggable, whatever level the logger itself has.
        return lv != Level.OFF && this.logger.isEnabledFor(lv);
    }

    public ResourceBundle getResourceBundle() {
        return null;
    }

    public String getResourceBundleName() {
        return null;
    }

    public void setFilter(Object filter) {
        throw new UnsupportedOperationException("Filters are not supported by the logback logger.");
    }

    public Object getFilter() {
        return null;
    }

    public void setLevel(MLevel level) {
        // A null level clears the logger's own level, so it inherits its level from its parent in
        // logback.
        this.logger.setLevel(level == null ? null : toLevel(level));
    }

    public MLevel getLevel() {
        Level level = this.logger.getLevel();
        if (level == null) {
            return null;
        }
        // This mapping is coarser than toLevel: setLevel(FINER) stores TRACE, which reads back as
        // FINEST, and CONFIG stored as DEBUG reads back as FINE. Any level not listed here gives
        // MLevel.ALL.
        switch (level.toInt()) {
            case Level.OFF_INT:
                return MLevel.OFF;
            case Level.ERROR_INT:
                return MLevel.SEVERE;
            case Level.WARN_INT:
                return MLevel.WARNING;
            case Level.INFO_INT:
                return MLevel.INFO;
            case Level.DEBUG_INT:
                return MLevel.FINE;
            case Level.TRACE_INT:
                return MLevel.FINEST;
            default:
                return MLevel.ALL;
        }
    }

    public void addHandler(Object handler) {
        throw new UnsupportedOperationException("Handlers are not supported by the logback logger.");
    }

    public void removeHandler(Object handler) {
        throw new UnsupportedOperationException("Handlers are not supported by the logback logger.");
    }

    public Object[] getHandlers() {
        return new Object[0];
    }

    public void setUseParentHandlers(boolean flag) {
        // Parent handlers map to logback additivity: false stops events from reaching the
        // appenders of parent loggers.
        this.logger.setAdditive(flag);
    }

    public boolean getUseParentHandlers() {
        return this.logger.isAdditive();
    }

    private void doLog(MLevel level, String msg, Object[] params, Throwable t) {
        Level lv = toLevel(level);
        // The enabled check comes first, so disabled messages are never formatted.
        if (lv == Level.OFF || !this.logger.isEnabledFor(lv)) {
            return;
        }
        String text = msg;
        // Example: "closed {0} of {1}" with [3, 5] gives "closed 3 of 5". A malformed pattern such
        // as "{x}" makes MessageFormat throw IllegalArgumentException, and the raw msg is logged
        // instead. MessageFormat treats single quotes as quoting, so a message with an apostrophe
        // can change when parameters are given.
        if (msg != null && params != null && params.length > 0) {
            try {
                text = MessageFormat.format(msg, params);
            } catch (IllegalArgumentException ex) {
                text = msg;
            }
        }
        // The arguments are passed as null because the text is already formatted; the throwable is
        // attached so that logback prints its stack.
        this.logger.log(null, FQCN, toLocationInt(lv), text, null, t);
    }

    /**
     * 将c3p0的日志级别转换为logback的日志级别(与java.util.logging的对应方式相同).
     */
    private static Level toLevel(MLevel level) {
        // OFF is matched by exact value first; after that, thresholds are tested from the highest
        // down. Any value at or above SEVERE becomes ERROR, CONFIG falls between INFO and FINE and
        // becomes DEBUG, and FINER, FINEST and ALL become TRACE.
        int v = level.intValue();
        if (v == MLevel.OFF.intValue()) {
            return Level.OFF;
        } else if (v >= MLevel.SEVERE.intValue()) {
            return Level.ERROR;
        } else if (v >= MLevel.WARNING.intValue()) {
            return Level.WARN;
        } else if (v >= MLevel.INFO.intValue()) {
            return Level.INFO;
        } else if (v >= MLevel.FINE.intValue()) {
            return Level.DEBUG;
        }
        return Level.TRACE;
    }

    private static int toLocationInt(Level level) {
        // The slf4j location-aware constants are on a separate scale from logback's level ints, so
        // each level is translated; TRACE and any other level map to TRACE_INT.
        switch (level.toInt()) {
            case Level.ERROR_INT:
                return LocationAwareLogger.ERROR_INT;
            case Level.WARN_INT:
                return LocationAwareLogger.WARN_INT;
            case Level.INFO_INT:
                return LocationAwareLogger.INFO_INT;
            case Level.DEBUG_INT:
                return LocationAwareLogger.DEBUG_INT;
            default:
                return LocationAwareLogger.TRACE_INT;
        }
    }

    private static String withSource(String srcClass, String srcMeth, String msg) {
        if (srcClass == null && srcMeth == null) {
            return msg;
        }
        // ("Pool","get","msg") gives "[Pool.get] msg", (null,"get","msg") gives "[.get] msg", and
        // ("Pool",null,"msg") gives "[Pool] msg".
        return "[" + (srcClass == null ? "" : srcClass) + (srcMeth == null ? "" : "." + srcMeth) + "] " + msg;
    }

    private static String fromBundle(String rb, String msg) {
        // msg is used as a key in the bundle named rb. A missing bundle or a missing key returns
        // msg itself, since ResourceBundle reports both with MissingResourceException.
        if (rb == null || msg == null) {
            return msg;
        }
        try {
            return ResourceBundle.getBundle(rb).getString(msg);
        } catch (MissingResourceException ex) {
            return msg;
        }
    }
}
