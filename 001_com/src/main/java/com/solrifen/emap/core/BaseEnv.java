/*
 * Static holder for boot-layer state. It holds the core version from the jar manifest, the base
 * and workspace directories that EmapBootFilter sets, and a bounded, time-stamped list of init
 * messages. Every access to that list synchronizes on the list itself.
 */
package com.solrifen.emap.core;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动层的环境信息.
 */
public class BaseEnv {

	private static final Logger LOG = LoggerFactory.getLogger(BaseEnv.class);

	/**
	 * 未能从jar的清单中读取版本时使用的核心版本.
	 */
	private static final String DEFAULT_CORE_VERSION = "1.9.0";

	/**
	 * 保留的初始化消息的最大个数.
	 */
	private static final int MAX_INIT_MSG_COUNT = 64;

	private static final LinkedList<String> initMsgs = new LinkedList<String>();

	private static volatile File baseDirectory;
	private static volatile File workspace;

	private BaseEnv() {}

	/**
	 * 获取核心(启动层)的版本.
	 */
	public static String getCoreVersion() {
		Package p = BaseEnv.class.getPackage();
		String v = p == null ? null : p.getImplementationVersion();
		// Falls back to the built-in version when the package has no Implementation-Version, e.g.
		// when classes are not loaded from a jar that declares one.
		return v == null ? DEFAULT_CORE_VERSION : v;
	}

	/**
	 * 获取基础环境所在的目录, 其下的lib目录中可放置版本文件.VERSION.
	 */
	public static File getBaseDirectory() {
		File tmp = baseDirectory;
		// Until setBaseDirectory runs, the process's current directory is used.
		return tmp == null ? new File(".").getAbsoluteFile() : tmp;
	}

	static void setBaseDirectory(File dir) {
		baseDirectory = dir;
	}

	/**
	 * 获取工作目录.
	 */
	public static File getWorkspace() {
		return workspace;
	}

	static void setWorkspace(File dir) {
		workspace = dir;
	}

	/**
	 * 添加一条初始化时的消息(一般为出错信息).
	 */
	public static void addInitMsg(String msg) {
		if (msg == null) {
			return;
		}
		// The timestamp is formatted before taking the lock, with a new formatter per call,
		// because a SimpleDateFormat keeps mutable state.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		synchronized (initMsgs) {
			initMsgs.add(time + " " + msg);
			// Keeps at most 64 entries: adding a 65th drops the oldest.
			while (initMsgs.size() > MAX_INIT_MSG_COUNT) {
				initMsgs.removeFirst();
			}
		}
		LOG.warn(msg);
	}

	/**
	 * 获取已记录的初始化消息.
	 */
	public static List<String> getInitMsgs() {
		synchronized (initMsgs) {
			// Returns a snapshot copy, so later additions do not show in it.
			return new ArrayList<String>(initMsgs);
		}
	}

	/**
	 * 清除已记录的初始化消息.
	 */
	static void clearInitMsgs() {
		synchronized (initMsgs) {
			initMsgs.clear();
		}
	}

}
