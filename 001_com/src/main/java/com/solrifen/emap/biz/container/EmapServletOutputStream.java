/*
 * Adapts any OutputStream to the ServletOutputStream type by forwarding writes, flush and close to
 * it; closing this stream closes the wrapped one.
 */
package com.solrifen.emap.biz.container;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * 将输出写入指定输出流的ServletOutputStream.
 */
public class EmapServletOutputStream extends ServletOutputStream {

  private final OutputStream out;

  public EmapServletOutputStream(OutputStream out) {
    this.out = out;
  }

  @Override
  public void write(int b) throws IOException {
    this.out.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    this.out.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    this.out.flush();
  }

  @Override
  public void close() throws IOException {
    this.out.close();
  }

  @Override
  public boolean isReady() {
    // Writes are plain blocking calls on the wrapped stream, so there is never a moment when it
    // reports not ready.
    return true;
  }

  @Override
  public void setWriteListener(WriteListener listener) {
    // 同步输出, 总是可写
    try {
      // The listener is invoked at once on the caller's thread; an IOException it throws goes to
      // its onError instead of propagating.
      listener.onWritePossible();
    } catch (IOException ex) {
      listener.onError(ex);
    }
  }

}
