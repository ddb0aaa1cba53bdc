/*
 * Lets a RandomAccessFile be read through the InputStream API. Every call works on the file's own
 * pointer, so seeks made directly on the file and reads made here move the same position.
 */
package com.solrifen.emap.biz.container;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 从RandomAccessFile的当前位置读取数据的输入流.
 * 关闭此流不会关闭RandomAccessFile.
 */
public class RandomAccessFileInputStream extends InputStream {

  private final RandomAccessFile file;

  public RandomAccessFileInputStream(RandomAccessFile file) {
    this.file = file;
  }

  @Override
  public int read() throws IOException {
    return this.file.read();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return this.file.read(b, off, len);
  }

  @Override
  public long skip(long n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    long pos = this.file.getFilePointer();
    // Skipping stops at the end of the file: at position 90 of a 100-byte file, skip(50) seeks to
    // 100 and returns 10.
    long newPos = Math.min(pos + n, this.file.length());
    this.file.seek(newPos);
    return newPos - pos;
  }

  @Override
  public int available() throws IOException {
    long left = this.file.length() - this.file.getFilePointer();
    // More than Integer.MAX_VALUE remaining bytes are reported as Integer.MAX_VALUE.
    return left <= 0 ? 0 : (int) Math.min(left, Integer.MAX_VALUE);
  }

  @Override
  public void close() {
    // RandomAccessFile由调用者关闭
  }

}
