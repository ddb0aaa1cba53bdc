/*
 * File utilities built on java.io. They locate the web application root, map file, jar and zip
 * URLs to local files, and read, copy, compare and delete files and directory trees. getFilePairs
 * builds pair lists from two trees, using a shared path list to tell src entries from entries
 * found only in dest. scanFiles mirrors a source tree onto a destination: checkAndCopy recopies
 * changed files, and entries with no source counterpart are deleted. lockFile serialises work on a
 * file, within the process and through an OS file lock.
 */
package com.solrifen.emap.base.common;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringTool;

public class FileTool {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	public static final File[] EMPTY_FILE_ARRAY = new File[0];

	private static final int BUF_SIZE = 1024;
	/**
	 * 服务器根路径下目录WEB-INF的名称
	 */
	private static final String WEB_INF = "WEB-INF";

	private FileTool() {
	}

	/**
	 * 获取服务器根路径
	 *
	 * @param context
	 * @return
	 */
	public static File getContextRoot(ServletContext context) {
		// When getRealPath gives null, the code looks up /emap.config on the classpath, then the
		// WEB-INF resource. It walks up to a directory named WEB-INF and returns its parent, e.g.
		// /srv/app/WEB-INF/classes/emap.config gives /srv/app; with no such ancestor the result is
		// null.
		String tmp = context.getRealPath("/");
		if (tmp != null) {
			return new File(tmp);
		} else {
			File file = null;
			try {
				file = getFileFromURL(FileTool.class.getResource("/emap.config"));
			} catch (Exception ex) {
				LOG.debug("ignore", ex);
			}
			if (file == null) {
				try {
					file = getFileFromURL(context.getResource("/" + WEB_INF));
				} catch (Exception ex) {
					LOG.debug("ignore", ex);
				}
			}
			File tmpParent = file;
			while (tmpParent != null) {
				if (WEB_INF.equals(tmpParent.getName())) {
					return tmpParent.getParentFile();
				}
				tmpParent = tmpParent.getParentFile();
			}
			return tmpParent;
		}
	}

	/**
	 * 根据URL获取文件
	 *
	 * @param url
	 *            待获取其文件的URL
	 * @return URL对应的文件信息
	 * @throws IOException
	 */
	public static File getFileFromURL(URL url) throws IOException {
		if (url == null) {
			return null;
		}
		// file URLs map directly. jar and zip URLs drop their four-character prefix and everything
		// from !/, so jar:file:/x/a.jar!/p becomes file:/x/a.jar and recurses; any other protocol
		// gives null.
		String p = url.getProtocol();
		if ("file".equals(p)) {
			return new File(url.getFile());
		} else if ("jar".equals(p) || "zip".equals(p)) {
			String tmp = url.toString();
			int index;
			int end = tmp.indexOf("!/");
			tmp = tmp.substring(4, end);
			index = tmp.indexOf(':');
			// index -1 means no colon at all, and index 1 is a single-letter drive such as C:.
			if (index <= 1) {
				// 没有协议头, 或者是windows下的盘符
				return new File(tmp);
			} else {
				return getFileFromURL(new URL(tmp));
			}
		}
		return null;
	}

	/**
	 * 将一个文件转换为一个字符串
	 * <p>
	 * 文件的内容将使用默认字符集编码成字符串
	 * </p>
	 *
	 * @param file
	 *            待转换的文件
	 * @return 转换到的字符串
	 * @throws IOException
	 */
	public static String file2String(File file) throws IOException {
		return file2String(file, EmapContext.getDefaultCharset());
	}

	/**
	 * 将一个文件转换为一个字符串
	 * <p>
	 * 文件的内容将使用charset编码成字符串
	 * </p>
	 *
	 * @param file
	 *            待转换的文件
	 * @param charset
	 *            转换时所使用的字符集
	 * @return 转换到的字符串
	 * @throws IOException
	 */
	public static String file2String(File file, String charset)
			throws IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
			return StringTool.toString(fis, charset);
		} finally {
			fis.close();
		}
	}

	/**
	 * 复制文件
	 *
	 * @param src
	 *            原文件
	 * @param dest
	 *            目标文件
	 * @throws IOException
	 */
	public static void copyFile(File src, File dest) throws IOException {
		if (src == null || dest == null) {
			return;
		}
		FileInputStream fis = new FileInputStream(src);
		FileOutputStream fos = new FileOutputStream(dest);
		byte[] buf = new byte[BUF_SIZE];
		// Copies in 1024-byte chunks, then gives dest the source's last-modified time;
		// checkAndCopy relies on that time to skip files that have not changed.
		int readCount = fis.read(buf);
		while (readCount > 0) {
			fos.write(buf, 0, readCount);
			readCount = fis.read(buf);
		}
		fis.close();
		fos.close();
		dest.setLastModified(src.lastModified());
	}

	/**
	 * 复制文件夹
	 *
	 * @param srcDir
	 *            原文件夹
	 * @param destDir
	 *            目标文件夹
	 * @return 复制成功的文件列表
	 * @throws IOException
	 */
	public static List<File> copyDir(File srcDir, File destDir)
			throws IOException {
		// Null arguments or a non-directory source return an empty immutable list.
		if (srcDir == null || destDir == null || !srcDir.isDirectory()) {
			return Collections.emptyList();
		}
		if (!destDir.isDirectory()) {
			if (!destDir.mkdirs()) {
				throw new IOException("Fail to create dir [" + destDir
						+ "], can't copy [" + srcDir + "].");
			}
		}
		// Holds the destination files of every nested level; directories themselves are not
		// listed.
		List<File> result = new ArrayList<File>();
		File[] files = srcDir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				result.addAll(copyDir(file, new File(destDir, file.getName())));
			} else {
				File destFile = new File(destDir, file.getName());
				copyFile(file, destFile);
				result.add(destFile);
			}
		}
		return result;
	}

	/**
	 * 比较两个文件是否相同
	 *
	 * @param file1
	 *            需要比较的文件
	 * @param file2
	 *            需要比较的文件
	 * @return 如果两个文件的内容一样，则返回true，否则返回false
	 * @throws IOException
	 */
	public static boolean compareFile(File file1, File file2) throws IOException {
		// The same reference, including both null, counts as equal.
		if (file1 == file2) {
			return true;
		}
		if (file1 == null || file2 == null || !file1.isFile()
				|| !file2.isFile()) {
			return false;
		}
		// Comparing lengths first avoids reading files whose sizes differ.
		if (file1.length() != file2.length()) {
			return false;
		}
		byte[] buf1 = new byte[BUF_SIZE];
		byte[] buf2 = new byte[BUF_SIZE];
		FileInputStream stream1 = new FileInputStream(file1);
		FileInputStream stream2 = new FileInputStream(file2);
		try {
			// Reads both streams in step and compares the first count bytes of each chunk,
			// returning false at the first difference.
			int count = stream1.read(buf1);
			stream2.read(buf2);
			while (count >= 0) {
				for (int i = 0; i < count; i++) {
					if (buf1[i] != buf2[i]) {
						return false;
					}
				}
				count = stream1.read(buf1);
				stream2.read(buf2);
			}
			return true;
		} finally {
			stream1.close();
			stream2.close();
		}
	}

	/**
	 * 获取源文件与目标文件列表( 如果目录下有新增文件、删除文件等也要包含进来 )
	 *
	 * @param src
	 *            源目录
	 * @param dest
	 *            目标目录
	 * @param ignoreSame
	 *            是否忽略相同的文件
	 * @return 源文件与目标文件列表
	 */
	public static List<FilePair> getFilePairs(File src, File dest,
			boolean ignoreSame) {
		// pathSet records every relative path taken from src; dir paths end with the separator,
		// the root is the separator, and a single-file pair has path null.
		List<FilePair> tmp = new ArrayList<FilePair>();
		List<String> pathSet = new ArrayList<String>();
		if (src.isDirectory()) {
			String path = File.separator;
			addFilePair(pathSet, tmp, ignoreSame, new FilePair(src, dest, path),
					true);
			addFilePairs(src, dest, path, src, pathSet, tmp, ignoreSame);
		} else {
			addFilePair(pathSet, tmp, ignoreSame, new FilePair(src, dest, null),
					true);
		}

		List<FilePair> result = tmp;
		// When dest is a directory, a second walk adds pairs for paths found only in dest, and
		// these precede the src pairs in the result.
		if (dest.isDirectory()) {
			result = new ArrayList<FilePair>(tmp.size() * 2 + 16);
			addFilePairs(src, dest, File.separator, dest, pathSet, result,
					ignoreSame);
			result.addAll(tmp);
		}
		return result;
	}

	private static void addFilePairs(File src, File dest, String relativePath,
			File root, List<String> pathSet, List<FilePair> result,
			boolean ignoreSame) {
		// root is whichever tree is walked. Walking src adds every entry, and walking dest adds
		// only paths missing from pathSet; e.g. directory a gives /a/ and its file x gives
		// /a/x.txt.
		File dir = FilePair.makeFile(root, relativePath);
		File[] files = dir.listFiles();
		for (File f : files) {
			String path = f.isFile() ? relativePath + f.getName()
					: relativePath + f.getName() + File.separator;
			if (src == root) {
				addFilePair(pathSet, result, ignoreSame, new FilePair(src, dest,
						path), true);
			}
			if (f.isDirectory()) {
				addFilePairs(src, dest, path, root, pathSet, result, ignoreSame);
			}
			if (dest == root && !checkPathExists(pathSet, path, f)) {
				addFilePair(pathSet, result, ignoreSame, new FilePair(src, dest,
						path), false);
			}
		}
	}

	private static void addFilePair(List<String> pathSet,
			List<FilePair> result, boolean ignoreSame, FilePair pair,
			boolean srcFlag) {
		// Pairs FilePair deems the same are dropped and not recorded, so the dest walk reaches
		// them again and drops them again.
		if (ignoreSame && pair.isSame()) {
			return;
		}
		if (srcFlag) {
			// Called for its case check, which throws when a new path differs from a recorded one
			// only by letter case; the boolean result is not needed here.
			checkPathExists(pathSet, pair.getPath(), pair.getSrcFile());
			pathSet.add(pair.getPath());
		}
		result.add(pair);
	}

	private static boolean checkPathExists(List<String> pathSet, String path,
			File file) {
		// A null path matches a null entry. Other paths are compared with trailing separators
		// removed, so /a/ equals /a, while /Doc/ against /doc throws EternaException.
		int count = pathSet.size();
		Iterator<String> itr = pathSet.iterator();
		if (path == null) {
			for (int i = 0; i < count; i++) {
				String one = itr.next();
				if (one == null) {
					return true;
				}
			}
		} else {
			String tmpPath = StringTool.removeEnd(path, File.separator);
			for (int i = 0; i < count; i++) {
				String one = StringTool.removeEnd(itr.next(), File.separator);
				if (tmpPath.equalsIgnoreCase(one)) {
					if (!tmpPath.equals(one)) {
						throw new EternaException(
								"#E2140600049 Invalid file name case [" + file
										+ "].");
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 扫描源文件并根据源文件的情况删除目的文件或复制文件
	 *
	 * @param src
	 *            源文件或目录
	 * @param dest
	 *            目的文件或目录
	 * @param ext
	 *            文件的扩展名，如果此参数为null，则代表所有文件的扫描。
	 * @throws IOException
	 */
	public static void scanFiles(File src, File dest, String ext)
			throws IOException {
		scanFiles(src, dest, "", ext);
	}

	/**
	 * 扫描源文件并根据源文件的情况删除目的文件或复制文件
	 *
	 * @param src
	 *            源文件或目录
	 * @param destRoot
	 *            目标的根目录
	 * @param relativePath
	 *            相对于目的的根目录的路径
	 * @param ext
	 *            文件的扩展名，如果此参数为null，则代表所有文件的扫描。
	 * @throws IOException
	 */
	private static void scanFiles(File src, File destRoot,
			String relativePath, String ext) throws IOException {
		// Files inside a directory keep the parent's relativePath, so their own name is appended
		// here.
		if (src.isFile()) {
			checkAndCopy(src, new File(destRoot, relativePath + src.getName()));
		} else if (src.isDirectory()) {
			File nowDestRoot = new File(destRoot, relativePath);
			Map<String, File> destCache = new HashMap<String, File>();
			// A plain file named like the directory is deleted. A directory whose canonical name
			// differs in case is deleted entirely so it is recreated. Otherwise its children are
			// cached by name as deletion candidates.
			if (nowDestRoot.exists()) {
				if (nowDestRoot.isFile()) {
					// 存在与目录名一样的文件，直接删除
					nowDestRoot.delete();
				} else {
					// 忽略大小写的重复目录的过滤
					String wantedName = nowDestRoot.getName();
					if (!wantedName.equals(nowDestRoot.getCanonicalFile()
							.getName())) {
						deleteDir(nowDestRoot);
					} else {
						// 缓存已存在的文件列表
						File[] destFiles = ext == null ? nowDestRoot
								.listFiles() : getFiles(nowDestRoot, ext, true);
						for (File f : destFiles) {
							destCache.put(f.getName(), f);
						}
					}
				}
			}
			File[] files = ext == null ? src.listFiles() : getFiles(src, ext,
					true);
			// Each source name is removed from the candidates before recursing; directories extend
			// the path with their name and a separator.
			for (File file : files) {
				String nextPath = relativePath;
				if (file.isDirectory()) {
					nextPath = nextPath + file.getName() + File.separatorChar;
				}
				// 源目录中存在此文件则不删除目标中对应的文件
				destCache.remove(file.getName());
				scanFiles(file, destRoot, nextPath, ext);
			}
			// Whatever is left has no source counterpart and is deleted.
			for (File f : destCache.values()) {
				if (f.isDirectory()) {
					deleteDir(f);
				} else {
					f.delete();
				}
			}
		}
	}

	private static void checkAndCopy(File src, File dest) throws IOException {
		// A directory in the file's place is removed first; if that fails the file is not copied.
		if (dest.isDirectory()) {
			if (!deleteDir(dest)) {
				// 删除失败，不复制文件
				return;
			}
		}
		// Copies when dest is missing, deletes dest when src is gone, and recopies when time or
		// size differs; equal time and size means copyFile already synced it, so nothing happens.
		if (!dest.exists()) {
			// 目标文件不存在,复制
			dest.getParentFile().mkdirs();
			copyFile(src, dest);
		} else if (!src.exists()) {
			// 源文件不存在,删除目标文件
			dest.delete();
		} else if (src.lastModified() != dest.lastModified()
				|| src.length() != dest.length()) {
			// 目的文件与源文件的时间或大小不一样, 删除目标文件并复制
			dest.delete();
			copyFile(src, dest);
		}
	}

	/**
	 * 删除目录
	 *
	 * @param dir
	 *            需要删除的目录
	 * @return 如果所有的文件删除成功则返回true
	 */
	public static boolean deleteDir(File dir) {
		// null or a non-directory returns false.
		if (dir == null || !dir.isDirectory()) {
			return false;
		}
		File[] files = dir.listFiles();
		// Failures in subdirectories are not returned here, but any leftover makes the final
		// delete of the non-empty dir return false.
		for (File f : files) {
			if (f.isDirectory()) {
				deleteDir(f);
			} else {
				if (!f.delete()) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * 获取指定扩展名的所有文件列表
	 *
	 * @param root
	 *            查询的根目录
	 * @param ext
	 *            文件的扩展名
	 * @param includeDir
	 *            生成的列表是否需要包含目录
	 * @return 指定扩展名的所有文件列表
	 */
	public static File[] getFiles(File root, String ext, boolean includeDir) {
		// A non-directory root yields the shared empty array.
		if (!root.isDirectory()) {
			return EMPTY_FILE_ARRAY;
		}
		return root.listFiles(new FileExtNameFilter(ext, includeDir));
	}

	/**
	 * 获取指定扩展名的所有文件列表
	 *
	 * @param root
	 *            查询的根目录
	 * @param ext
	 *            文件的扩展名
	 * @return 指定扩展名的所有文件列表
	 */
	public static File[] getFiles(File root, String ext) {
		return getFiles(root, ext, false);
	}

	/**
	 * 锁定文件执行后续的操作
	 *
	 * @param file
	 *            待锁定的文件
	 * @param callback
	 *            锁定后紧接着的操作
	 * @return 锁定并执行后续的操作成功后的返回结果
	 * @throws IOException
	 */
	public static <T> T lockFile(File file, Callable<T> callback) throws IOException {
		// Interning the canonical path makes threads in this JVM synchronise on one String per
		// file, while the FileLock covers other processes. Opening the FileOutputStream empties
		// the file before callback runs.
		String fName = file.getCanonicalPath().intern();
		synchronized (fName) {
			@SuppressWarnings("resource")
			FileOutputStream fos = new FileOutputStream(file);
			FileLock lock = fos.getChannel().lock();
			try {
				// IOException passes through unchanged, other exceptions are wrapped, and the lock
				// and stream are released in finally.
				return callback.call();
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				throw ExceptionWrapper.wrapException(ex);
			} finally {
				lock.release();
				fos.close();
			}
		}
	}

}
