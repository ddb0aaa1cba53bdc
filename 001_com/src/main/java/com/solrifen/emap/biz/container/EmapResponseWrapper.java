/*
 * Lets a caller redirect the response body to its own stream via setOutputStream. From then on,
 * getOutputStream returns the wrapped stream, getWriter builds one cached writer over it in the
 * response's character encoding, and buffer sizing is ignored. sendError also records the message
 * on the request so that getErrorMessage can read it later.
 */
package com.solrifen.emap.biz.container;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 响应的包装类.
 */
public class EmapResponseWrapper extends HttpServletResponseWrapper {
  /**
   * 错误信息标志.
   */
  public static final String ERROR_MESSAGE_FLAG = "emap.resp.errorMsg";

  private final HttpServletRequest request;

  private ServletOutputStream out;

  private PrintWriter writer;

  public EmapResponseWrapper(HttpServletRequest request, HttpServletResponse response) {
    super(response);
    this.request = request;
  }

  public static String getErrorMessage(HttpServletRequest req) {
    return (String) req.getAttribute(ERROR_MESSAGE_FLAG);
  }

  @Override
  public void sendError(int sc) throws IOException {
    // The no-message variant removes any earlier message so a stale one is not reported.
    this.request.removeAttribute(ERROR_MESSAGE_FLAG);
    super.sendError(sc);
  }

  @Override
  public void sendError(int sc, String msg) throws IOException {
    this.request.setAttribute(ERROR_MESSAGE_FLAG, msg);
    super.sendError(sc, msg);
  }

  public void closeCustomOutputStream() throws IOException {
    if (this.out != null) {
      // Flushing the writer first pushes its buffered characters into the stream before it is
      // closed.
      if (this.writer != null) {
        this.writer.flush();
      }
      this.out.close();
    }
  }

  public void setOutputStream(OutputStream out) {
    this.out = new EmapServletOutputStream(out);
  }

  @Override
  public void setBufferSize(int size) {
    if (this.out == null) {
      super.setBufferSize(size);
    }
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    return this.out == null ? super.getOutputStream() : this.out;
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    PrintWriter result;
    // A writer over the custom stream is created once and reused; without a custom stream, the
    // container's writer is returned and not cached.
    if (this.writer != null) {
      result = this.writer;
    } else if (this.out != null) {
      Writer tmp = new OutputStreamWriter(this.out, this.getCharacterEncoding());
      result = new PrintWriter(tmp);
      this.writer = result;
    } else {
      result = super.getWriter();
    }
    return result;
  }

}
