/*
 * Unpacks a zip stream under the application root given by AppManager.getAppRootDir, overwriting
 * files that already exist. execute checks for the root or creates it, then unpack reads the
 * entries in order and writes each file. Only file entries are counted; directory entries and
 * skipped entries are not. The given stream is closed when unpacking ends.
 */
package com.solrifen.emap.core.ext;

import com.solrifen.emap.pedestal.core.AppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 部署包的处理者.
 * 部署包为zip格式, 其中条目的路径是相对于应用根目录(app.root)的路径,
 * 执行时将各个条目解压到应用根目录下, 已存在的文件会被覆盖.
 */
public class PackHandler {

	private static final Logger LOG = LoggerFactory.getLogger(PackHandler.class);

	private final InputStream stream;

	public PackHandler(InputStream stream) {
		this.stream = stream;
	}

	/**
	 * 将部署包解压到应用根目录.
	 *
	 * @return  写入的文件个数
	 */
	public int execute()
			throws IOException {
		File root = AppManager.getAppRootDir();
		if (root == null) {
			throw new IOException("Not found the app root, can't apply deploy pack.");
		}
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IOException("Can't create the app root [" + root + "].");
		}
		return this.unpack(root);
	}

	private int unpack(File root)
			throws IOException {
		// The trailing separator makes the prefix test exact: with root /app, a target /app2/x
		// does not start with "/app/" and is skipped, and an entry resolving to the root itself is
		// skipped too.
		String basePath = root.getCanonicalPath() + File.separator;
		int count = 0;
		ZipInputStream zipStream = new ZipInputStream(this.stream);
		try {
			byte[] buf = new byte[8192];
			ZipEntry entry = zipStream.getNextEntry();
			while (entry != null) {
				String name = entry.getName();
				if (File.separatorChar != '/') {
					name = name.replace('/', File.separatorChar);
				}
				File target = new File(root, name);
				// An entry such as "../conf/x" resolves outside the root once canonicalized, so it
				// is skipped with a warning instead of being written.
				if (!target.getCanonicalPath().startsWith(basePath)) {
					LOG.warn("Skip deploy entry outside app root [" + entry.getName() + "].");
				} else if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					File parent = target.getParentFile();
					if (!parent.isDirectory() && !parent.mkdirs()) {
						throw new IOException("Can't create dir [" + parent + "].");
					}
					OutputStream out = new FileOutputStream(target);
					try {
						int len;
						// zipStream.read returns -1 at the end of the current entry, so this loop
						// copies exactly one entry's data.
						while ((len = zipStream.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
					// Entries without a stored time report -1, so such files keep the time they
					// got when written.
					if (entry.getTime() > 0) {
						target.setLastModified(entry.getTime());
					}
					count++;
				}
				zipStream.closeEntry();
				entry = zipStream.getNextEntry();
			}
		} finally {
			zipStream.close();
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("Applied deploy pack to [" + root + "], files: " + count + ".");
		}
		return count;
	}

}
