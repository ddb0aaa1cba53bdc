/*
 * Static holder for the boot layer: package methods set the running IEmapBase and the
 * EmapBootFilter that started it, and getEmapBase fails until the base is set. reInitEmapBase
 * hands the booter's reInit to a new thread. Released class loaders are tracked weakly, so the
 * ones still reachable can be listed. makeRuntimeLib copies jars under getRuntimeDirectory;
 * initRuntimeDirectory should run first, otherwise the default directory under java.io.tmpdir is
 * used and is not cleared.
 */
package com.solrifen.emap.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动层的工具类.
 * 持有当前的基础环境, 记录已释放的类加载器, 生成运行时的类库.
 */
public class Tool {

	private static final Logger LOG = LoggerFactory.getLogger(Tool.class);

	/**
	 * 已释放的类加载器, 用于检查是否有内存泄漏.
	 */
	private static final Map<ClassLoader, String> releasedClassLoaders = new WeakHashMap<ClassLoader, String>();

	/**
	 * Incremented once per makeRuntimeLib call, so two calls in the same millisecond still get
	 * distinct directories.
	 */
	private static final AtomicLong runtimeSeq = new AtomicLong();

	private static volatile IEmapBase emapBase;
	private static volatile EmapBootFilter booter;
	private static volatile File runtimeDirectory;

	private Tool() {}

	/**
	 * 获取当前的基础环境.
	 */
	public static IEmapBase getEmapBase() {
		IEmapBase tmp = emapBase;
		if (tmp == null) {
			throw new IllegalStateException("The emap base hasn't started.");
		}
		return tmp;
	}

	static void setEmapBase(IEmapBase base) {
		emapBase = base;
	}

	static void setBooter(EmapBootFilter filter) {
		booter = filter;
	}

	/**
	 * 添加一个已释放的类加载器.
	 *
	 * @param loader  被释放的类加载器
	 * @param info    类加载器的信息, 如: 应用名|释放时间
	 */
	public static void addReleasedClassLoader(ClassLoader loader, String info) {
		if (loader == null) {
			return;
		}
		// WeakHashMap is not thread safe, so every access goes through a lock on the map itself.
		synchronized (releasedClassLoaders) {
			releasedClassLoaders.put(loader, info);
		}
	}

	/**
	 * 获取仍未被回收的已释放的类加载器.
	 * 返回的是一个弱引用的副本, 不会阻止类加载器被回收.
	 */
	public static Map<ClassLoader, String> getReleasedClassLoaderMap() {
		synchronized (releasedClassLoaders) {
			return new WeakHashMap<ClassLoader, String>(releasedClassLoaders);
		}
	}

	/**
	 * 重新初始化基础环境.
	 * 在后台线程中销毁当前的基础环境, 再创建并初始化一个新的.
	 */
	public static void reInitEmapBase() {
		final EmapBootFilter tmp = booter;
		if (tmp == null) {
			throw new IllegalStateException("The emap base isn't started by " + EmapBootFilter.class.getName() + ".");
		}
		// The call returns at once; failures in reInit are logged and recorded as an init message
		// rather than thrown to the caller.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					tmp.reInit();
				} catch (Throwable ex) {
					LOG.error("Error in reinit emap base.", ex);
					BaseEnv.addInitMsg("Error in reinit emap base [" + ex + "].");
				}
			}
		}, "EmapBaseReInit");
		// The new thread gets Tool's own loader as its context loader, so reInit sees the
		// boot-layer classes rather than the caller's loader.
		t.setContextClassLoader(Tool.class.getClassLoader());
		t.start();
	}

	/**
	 * 生成运行时的类库.
	 * 将列表中的jar文件复制到运行时目录中, 并用复制后的文件替换列表中的文件,
	 * 这样原来的jar文件可在运行时被替换, 重新加载应用时也不会使用到旧的jar缓存.
	 *
	 * @param libs     类库文件列表, 会被替换成运行时的文件
	 * @param appName  应用名称
	 * @param ext      扩展的名称, 没有时为null
	 */
	public static void makeRuntimeLib(List<File> libs, String appName, String ext)
			throws IOException {
		if (libs == null || libs.isEmpty()) {
			return;
		}
		File dir = new File(getRuntimeDirectory(), appName == null ? "$NULL" : appName);
		if (ext != null) {
			dir = new File(dir, ext);
		}
		// The leaf name is the current time in base 36 plus the sequence, giving a path like
		// runtimeRoot/appName/ext/<time>_1; a null appName uses "$NULL" and a null ext adds no
		// level.
		dir = new File(dir, Long.toString(System.currentTimeMillis(), 36)
				+ "_" + runtimeSeq.incrementAndGet());
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Can't create runtime lib dir [" + dir + "].");
		}
		int count = libs.size();
		for (int i = 0; i < count; i++) {
			File src = libs.get(i);
			// Null or missing entries stay in the list unchanged; only copied files are replaced
			// by their copies at the same index.
			if (src == null || !src.isFile()) {
				continue;
			}
			File dest = new File(dir, src.getName());
			copyFile(src, dest);
			libs.set(i, dest);
		}
	}

	/**
	 * 获取运行时类库的根目录.
	 */
	static File getRuntimeDirectory() {
		File tmp = runtimeDirectory;
		if (tmp == null) {
			tmp = new File(System.getProperty("java.io.tmpdir"), "emap_runtime");
			runtimeDirectory = tmp;
		}
		return tmp;
	}

	/**
	 * 设置运行时类库的根目录, 并清除其中遗留的旧文件.
	 */
	static void initRuntimeDirectory(File dir) {
		runtimeDirectory = dir;
		if (dir.isDirectory()) {
			File[] subs = dir.listFiles();
			if (subs != null) {
				for (File f : subs) {
					deleteFile(f);
				}
			}
		}
	}

	/**
	 * Children are deleted first, so a directory is empty when its own delete runs; failures are
	 * only logged at debug level and do not stop the sweep.
	 */
	private static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] subs = file.listFiles();
			if (subs != null) {
				for (File f : subs) {
					deleteFile(f);
				}
			}
		}
		if (!file.delete() && LOG.isDebugEnabled()) {
			LOG.debug("Can't delete old runtime file [" + file + "].");
		}
	}

	private static void copyFile(File src, File dest)
			throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		// Setting the modification time keeps the copy's timestamp equal to the source jar's.
		dest.setLastModified(src.lastModified());
	}

}
