/*
 * Lets a RandomAccessFile be written through the OutputStream API. Writes go at the file's current
 * pointer and advance it, so bytes can overwrite existing content or extend the file.
 */
package com.solrifen.emap.biz.container;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 向RandomAccessFile的当前位置写入数据的输出流.
 * 关闭此流不会关闭RandomAccessFile.
 */
public class RandomAccessFileOutputStream extends OutputStream {

  private final RandomAccessFile file;

  public RandomAccessFileOutputStream(RandomAccessFile file) {
    this.file = file;
  }

  @Override
  public void write(int b) throws IOException {
    this.file.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    this.file.write(b, off, len);
  }

  @Override
  public void close() {
    // RandomAccessFile由调用者关闭
  }

}
