/*
 * Pairs a source and a destination path under two roots, checks whether they match, and changes
 * the destination to mirror the source. isSame works out the answer once and caches it: both paths
 * absent, both directories, or both files whose contents compare equal block by block. makeSame
 * uses that answer and then copies, creates directories or deletes. makeSame acts at most once per
 * instance, and the cached answer is never recomputed after a change, so a re-check needs a new
 * FilePair.
 */
package com.solrifen.emap.base.common;

import com.solrifen.emap.base.core.ExceptionWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

public class FilePair {

  /**
   * The path is resolved against both roots through makeFile, so a null path or a bare separator
   * makes the pair refer to the two roots themselves.
   */
  FilePair(File srcRoot, File destRoot, String path) {
    this.srcFile = makeFile(srcRoot, path);
    this.destFile = makeFile(destRoot, path);
    this.path = path;
  }

  @Override
  public String toString() {
    StringAppender buf = StringTool.createStringAppender(256);
    buf.append("path: ").append(this.path);
    buf.append(", same: ").append(this.isSame());
    buf.append(", dest: ").append(this.destFile).append('(').append(getFileType(this.destFile)).append(')');
    buf.append(", src: ").append(this.srcFile).append('(').append(getFileType(this.srcFile)).append(')');
    return buf.toString();
  }

  public File getDestFile() {
    return destFile;
  }

  public File getSrcFile() {
    return srcFile;
  }

  public String getPath() {
    return path;
  }

  /**
   * Returns true only when it changed the destination. It returns false on any repeat call or when
   * isSame reports a match. The flag is set before any work, so a call that threw an IOException
   * is not retried by a later call.
   */
  public boolean makeSame() throws IOException {
    if (this.sameFlag) {
      return false;
    }
    this.sameFlag = true;

    if (this.isSame()) {
      return false;
    }

    // Reaching this point means isSame was false, so at most one of the paths is missing. In the
    // final branch only the destination exists, and it is removed as a single file or as a whole
    // directory tree.
    if (this.srcFile.exists() && this.destFile.exists()) {
      makeSameByKind();
    } else if (this.srcFile.exists()) {
      if (this.srcFile.isFile()) {
        FileTool.copyFile(this.srcFile, this.destFile);

      } else if (!this.destFile.mkdirs()) {
        throw new IOException("#E2140600046 Can't make directory [" + this.destFile + "].");

      }
    } else {
      boolean delResult = this.destFile.isFile() ?
          this.destFile.delete() : FileTool.deleteDir(this.destFile);
      if (!delResult) {
        String fileType = getFileType(this.destFile);
        throw new IOException("#E2140600045 Can't delete " + fileType + " [" + this.destFile + "].");
      }
    }
    return true;
  }

  /**
   * Both paths exist but differ. A directory standing where the source file should go is removed
   * before the copy. Two directories always count as the same, so in the else branch the
   * destination must be a file: it is deleted and a directory is made in its place.
   */
  private void makeSameByKind() throws IOException {
    if (this.srcFile.isFile()) {
      if (this.destFile.isDirectory()) {
        if (!FileTool.deleteDir(this.destFile)) {
          throw new IOException("#E2140600045 Can't delete directory [" + this.destFile + "].");
        }
      }
      FileTool.copyFile(this.srcFile, this.destFile);

    } else {
      if (!this.destFile.delete()) {
        throw new IOException("#E2140600045 Can't delete file [" + this.destFile + "].");
      }
      if (!this.destFile.mkdirs()) {
        throw new IOException("#E2140600046 Can't make directory [" + this.destFile + "].");
      }
    }
  }

  /**
   * If exactly one path exists the answer is false; if neither exists it is true. An IOException
   * while reading is rethrown unchecked inside ExceptionWrapper.
   */
  public boolean isSame() {
    if (this.checkResult != null) {
      return this.checkResult;
    }
    boolean tmpResult = false;
    if (this.srcFile.exists() && this.destFile.exists()) {
      try {
        tmpResult = checkSame();
      } catch (IOException ex) {
        throw new ExceptionWrapper(ex);
      }
    } else if (!this.srcFile.exists() && !this.destFile.exists()) {
      tmpResult = true;
    }
    this.checkResult = tmpResult? Boolean.TRUE : Boolean.FALSE;
    return this.checkResult;
  }

  private boolean checkSame()
      throws IOException {
    // Equal lengths are required before any bytes are read, so files of different sizes never open
    // a stream.
    if (this.srcFile.isFile() && this.destFile.isFile()) {
      if (this.srcFile.length() != this.destFile.length()) {
        return false;
      }
      InputStream is1 = new FileInputStream(this.destFile);
      InputStream is2 = new FileInputStream(this.srcFile);
      try {
        byte[] buf1 = new byte[BUF_SIZE];
        byte[] buf2 = new byte[BUF_SIZE];
        int count1 = is1.read(buf1);
        int count2 = is2.read(buf2);
        while (count1 >= 0 && count2 >= 0) {
          if (!Arrays.equals(buf1, buf2)) {
            return false;
          }
          count1 = is1.read(buf1);
          count2 = is2.read(buf2);
        }
        // The loop stops when either stream returns -1. With equal lengths, both normally end
        // together and this yields true.
        return count1 == count2;

      } finally {
        is1.close();
        is2.close();
      }

    } else if (this.srcFile.isDirectory() && this.destFile.isDirectory()) {
      // Two directories compare equal whatever they contain; their children are not examined here.
      return true;

    } else {
      return false;
    }
  }

  /**
   * For example, root /a with path x/y gives /a/x/y, while a null path or the separator alone
   * gives /a itself.
   */
  static File makeFile(File root, String path) {
    if (path == null || File.separator.equals(path)) {
      return root;
    }
    return new File(root, path);
  }

  private static String getFileType(File file) {
    if (!file.exists()) {
      return "none";
    }
    return file.isFile()? "file" : "directory";
  }

  private static final int BUF_SIZE = 1024;

  private final File srcFile;

  private final File destFile;

  private final String path;

  /**
   * Stays null until the first isSame call; after that it holds the cached answer.
   */
  private Boolean checkResult;

  private boolean sameFlag;

}
