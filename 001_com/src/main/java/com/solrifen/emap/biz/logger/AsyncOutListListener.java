/*
 * Connects the double-buffer list to a background writer: when the list reports that an action is
 * due, action runs this object through the thread manager, or through a new plain thread if there
 * is none, and run drains the appender.
 */
package com.solrifen.emap.biz.logger;

import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.core.ThreadManager;

import self.micromagic.util.container.DoubleBufferList;

/**
 * 异步输出信息的监听器.
 */
class AsyncOutListListener implements DoubleBufferList.Listener, Runnable {

  private final AsyncAppendable appender;

  public AsyncOutListListener(AsyncAppendable appender) {
    this.appender = appender;
  }

  public void run() {
    try {
      this.appender.doOutput();
    } catch (Exception ex) {
      // doOutput can throw checked IOExceptions that Runnable.run cannot declare, so they are
      // rethrown wrapped.
      throw ExceptionWrapper.wrapException(ex);
    }
  }

  public boolean needFire(DoubleBufferList<?> list) {
    return list.needFireAction();
  }

  public void action(DoubleBufferList<?> list) {
    ThreadManager tmp = ThreadManager.getInstance();
    if (tmp != null) {
      tmp.newThreadInvoke(this);
    } else {
      Thread thread = new Thread(this);
      thread.start();
    }
  }

  public void afterEmpty(DoubleBufferList<?> list) {}

}
