/*
 * Queues strings for asynchronous writing: append only adds to a double-buffered list, and the
 * list's listener later calls doOutput on another thread to drain the buffers into the output
 * stream. Each write holds the shared lock, so other code using the same lock and stream does not
 * interleave its output.
 */
package com.solrifen.emap.biz.logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

import self.micromagic.util.container.DoubleBufferList;

/**
 * 可以异步输出信息的对象.
 */
public class AsyncAppendable implements Appendable {

  /**
   * 输出的锁对象
   */
  private final ReentrantLock lock;
  /**
   * 真正输出的流
   */
  private final OutputStream out;
  /**
   * 输出使用的字符集
   */
  private final String charset;
  /**
   * 异步输出信息的队列.
   */
  private final DoubleBufferList<String> asyncOutList = new DoubleBufferList<String>(
          8, new AsyncOutListListener(this)
  );

  public AsyncAppendable(ReentrantLock lock, String charset, OutputStream out) {
    this.lock = lock;
    this.charset = charset;
    this.out = out;
  }

  public ReentrantLock getLock() {
    return lock;
  }

  /**
   * The argument is cast to String, so any other CharSequence type fails with a
   * ClassCastException.
   */
  public Appendable append(CharSequence str) {
    asyncOutList.add((String) str);
    return this;
  }

  /**
   * Loops until getObjects returns null, writing one batch per pass and flushing after each batch.
   * The lock is held for one batch at a time and released before the next batch is fetched. A null
   * charset uses the platform default encoding.
   */
  void doOutput() throws IOException {
    Iterable<String> outs = this.asyncOutList.getObjects();
    while (outs != null) {
      this.lock.lock();
      try {
        for (String str : outs) {
          this.out.write(this.charset == null ? str.getBytes() : str.getBytes(this.charset));
        }
        this.out.flush();
      } finally {
        this.lock.unlock();
      }
      outs = this.asyncOutList.getObjects();
    }
  }

  public Appendable append(char c) {
    throw new UnsupportedOperationException();
  }

  public Appendable append(CharSequence seq, int start, int end) {
    throw new UnsupportedOperationException();
  }

}
