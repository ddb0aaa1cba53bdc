/*
 * Adds the platform's own recording on top of the memory-logger forwarding. After the base append,
 * each event goes to LoggerTask's info processing. Events from mark loggers stop there. Outside
 * engine time, events below the configured minimum level are kept as temporary logs, and the
 * remaining events become error-info records tied to the environment info.
 */
package com.solrifen.emap.biz.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;

import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.StringTool;

public class EmapLogbackAppender extends BaseLogbackAppender {

  private Level minLevel = Level.WARN;	// 大于等于该级别的才记入错误日志

  public static final String MARK_PREFIX = "EMAP_MARK-";

  public EmapLogbackAppender() {
  }

  /**
   * An empty value keeps WARN; Logback's Level.toLevel maps an unrecognised name to DEBUG.
   */
  public void setLevel(String level) {
    if (!StringTool.isEmpty(level)) {
      this.minLevel = Level.toLevel(level);
    }
  }

  public void doAppend(ILoggingEvent event) {
    super.doAppend(event);
    boolean engineTime = EmapEngine.isEngineTime();
    // Platform recording is skipped only when the logger task is not valid and the engine is not
    // starting.
    if (!LoggerTask.isValid() && !engineTime) {
      return;
    }

    IEmapApp app = AppManager.currentApp();
    AppData appData = AppData.getCurrentData();
    LoggerTask.processInfoLogger(app, appData, event);
    String logName = event.getLoggerName();
    if (logName != null && logName.startsWith(MARK_PREFIX)) {	// 如果是标记信息，不记入错误日志中
      return;
    }

    Level level = event.getLevel();
    Throwable ex = null;
    IThrowableProxy tp = event.getThrowableProxy();
    if (tp instanceof ThrowableProxy) {
      ex = ((ThrowableProxy) tp).getThrowable();
    }
    // With the default WARN minimum, an INFO event outside engine time becomes a temporary log; a
    // WARN or ERROR event, or any event during engine time, creates the environment info, and
    // ERROR also marks it as an error.
    if (!engineTime && (level == null || !level.isGreaterOrEqual(this.minLevel))) {
      EnvironmentInfo.addTempLogger(appData,
              "info", app,
              level.toString(), event.getThreadName(), event, ex);
    } else {
      EnvironmentInfo envInfo = EnvironmentInfo.create(appData);
      if (level.isGreaterOrEqual(Level.ERROR)) {
        envInfo.markError();
      }
      LoggerTask.addErrorInfoLogger(
              app, level.toString(), event.getThreadName(), event, ex, envInfo);
    }
  }

}
