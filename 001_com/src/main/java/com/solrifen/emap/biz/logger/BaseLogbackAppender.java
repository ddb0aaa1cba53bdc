/*
 * Forwards Logback events into a MemoryLogger. doAppend takes the throwable, level, thread name
 * and the caller's class, method, file and line from the event and passes them to afterLog. The
 * default MemoryLogger instance is the target until setName selects a named one.
 */
package com.solrifen.emap.biz.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.LogbackException;

import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.core.ext.ILogAppender;

import self.micromagic.util.StringTool;
import self.micromagic.util.logging.MemoryLogger;

public class BaseLogbackAppender implements ILogAppender, ISysConst {

  private static final String ERROR_FLAG = "<error>";

  private String name;
  private MemoryLogger memoryLogger = MemoryLogger.getInstance();

  public BaseLogbackAppender() {
  }

  public void doAppend(ILoggingEvent event) throws LogbackException {
    // Returns early when the memory logger is not valid, so no event data is read.
    if (!this.memoryLogger.isLogValid()) {
      return;
    }

    // 获取异常信息
    Throwable ex = null;
    IThrowableProxy tp = event.getThrowableProxy();
    // Only a ThrowableProxy exposes the live Throwable; any other proxy type leaves ex null.
    if (tp instanceof ThrowableProxy) {
      ex = ((ThrowableProxy) tp).getThrowable();
    }

    // 获取在哪个类/方法/行中输出的
    StackTraceElement[] callerDataArray = event.getCallerData();
    // Every caller field stays as the error flag when the event has no caller data; otherwise the
    // first stack element, the logging call site, supplies the values.
    String className = ERROR_FLAG;
    String methodName = ERROR_FLAG;
    String fileName = ERROR_FLAG;
    String lineNumber = ERROR_FLAG;
    if (callerDataArray != null && callerDataArray.length > 0) {
      StackTraceElement first = callerDataArray[0];
      className = first.getClassName();
      methodName = first.getMethodName();
      fileName = first.getFileName();
      lineNumber = first.getLineNumber() < 0 ? "<unknow>" : Integer.toString(first.getLineNumber());
    }

    // String.valueOf turns a null message or a null level into the text "null".
    this.memoryLogger.afterLog(
            String.valueOf(event.getFormattedMessage()),
            ex, String.valueOf(event.getLevel()),
            event.getThreadName(),
            className, methodName, fileName, lineNumber);
  }

  public String getName() {
    return this.name;
  }

  /**
   * An empty name selects the default MemoryLogger instance; any other name selects the instance
   * registered under that name.
   */
  public void setName(String name) {
    this.name = name;
    if (StringTool.isEmpty(name)) {
      this.memoryLogger = MemoryLogger.getInstance();
    } else {
      this.memoryLogger = MemoryLogger.getInstance(name);
    }
  }

  @Override
  public String toString() {
    return this.getClass().getName() + "[" + this.name + "]";
  }

}
