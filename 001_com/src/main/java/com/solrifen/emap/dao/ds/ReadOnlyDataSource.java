/*
 * Manages a second, replaceable set of pooled data sources read from jdbc_readonly.properties in
 * the workspace ROOT directory. reInitDataSource closes the current pools and rebuilds the set,
 * skipping any name already used by InitialDataSource. saveDataSource rewrites one source's keys
 * in the file under a file lock but does not reload, so changes take effect only after
 * reInitDataSource runs. The static block installs the properties writer on EmapPooledDataSource
 * before this class builds any pool.
 */
package com.solrifen.emap.dao.ds;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.util.StringUtil;
import com.solrifen.emap.biz.container.RandomAccessFileInputStream;
import com.solrifen.emap.biz.container.RandomAccessFileOutputStream;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;

import self.micromagic.cg.BeanDescriptor;
import self.micromagic.cg.BeanTool;
import self.micromagic.cg.CellDescriptor;
import self.micromagic.cg.proxy.BeanPropertyWriter;
import self.micromagic.eterna.share.EternaException;

/**
 * 初始化只读数据源的辅助类.
 * 
 * 
 */
public class ReadOnlyDataSource {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	private static final String JDBC_CONFIG_FILE = "jdbc_readonly.properties";

	/**
	 * 只读数据源的列表.
	 * 
	 */
	private static Map<String, DataSourceItem> dsMap = Collections.emptyMap();

	static {
		// 注册EmapPooledDataSource的转换类
		BeanDescriptor beanDescriptor =
				BeanTool.getBeanDescriptor(EmapPooledDataSource.class);
		CellDescriptor cell = beanDescriptor.getCell("properties");
		// The previous writer is kept so the replacement can still report the bean member.
		BeanPropertyWriter old = cell.getWriteProcesser();
		cell.setWriteProcesser(new EmapDataSourcePropertiesWriter(old));
	}

	private ReadOnlyDataSource() {
	}

	/**
	 * 判断只读的数据源是否存在.
	 * 
	 */
	public static boolean hasDataSource(String name) {
		return dsMap.containsKey(name);
	}

	/**
	 * 获取指定只读数据源的属性.
	 * 
	 */
	public static Map<String, Object> getDataSourceProps(String name) {
		DataSourceItem item = dsMap.get(name);
		if (item == null) {
			// Unknown names give null here, unlike getDataSourceItem, which throws.
			return null;
		}
		DataSource tmp = item.getDataSource();
		// Every item here comes from makePooledDataSource, so once the optional wrapper is removed
		// the base is an EmapPooledDataSource.
		if (tmp instanceof DataSourceWrapper) {
			tmp = ((DataSourceWrapper) tmp).getBase();
		}
		return ((EmapPooledDataSource) tmp).getProps();
	}

	/**
	 * 获得可用的只读数据源名数组.
	 * 
	 */
	public static String[] getDataSourceNames() {
		return dsMap.keySet().toArray(new String[dsMap.size()]);
	}

	static DataSourceItem getDataSourceItem(String name) {
		DataSourceItem item = dsMap.get(name);
		if (item == null) {
			throw new EternaException(InitialDataSource.EC_DS_NOT_FOUND
					+ " Not found the data source [" + name + "].");
		}
		return item;
	}

	/**
	 * 重新初始化只读数据源.
	 * 
	 */
	public static void reInitDataSource() {
		// Old pools are closed and the map emptied before the config is read, so no read-only
		// source is available during a reload or after a read failure.
		clearOldDataSource();
		Map<String, Map<String, String>> param = null;
		try {
			param = getConfig();
		} catch (IOException ex) {
			throw new ExceptionWrapper(ex);
		}
		if (param != null) {
			Map<String, DataSourceItem> tmpMap =
					new HashMap<String, DataSourceItem>();
			for (Map.Entry<String, Map<String, String>> e : param.entrySet()) {
				String key = e.getKey();
				Map<String, String> props = e.getValue();
				try {
					LOG.info("Init read only data source [" + key + "] = "
							+ props.keySet() + ".");
					// A name that is also in the main set is rejected, because lookups check the
					// main map first and would never reach this one.
					if (InitialDataSource.hasDataSource(key)) {
						LOG.error(InitialDataSource.EC_DS_CONFIG
								+ " The read only data source [" + key
								+ "] is same as data source.");
						continue;
					}
					// Built from a DataSource with no transaction name, so the item reports itself
					// as read-only.
					DataSourceItem item = new DataSourceItem("READONLY:".concat(key),
							InitialDataSource.makePooledDataSource(key, props));
					tmpMap.put(key, item);
				} catch (Exception ex) {
					String msg = InitialDataSource.getCodeByError(ex, "00011")
							+ " Error in init datasource [" + key + "] = "
							+ props.keySet() + ".";
					LOG.error(msg, ex);
				}
			}
			dsMap = tmpMap;
		}
	}

	/**
	 * 保存只读数据源的配置.
	 * 
	 */
	public static void saveDataSource(String dsName, Map<String, String> props)
			throws IOException {
		// Each key of the source is stored as name + '.' + key; for example, dsName r1 with key
		// url gives r1.url.
		String prefix = dsName + InitialDataSource.DS_NAME_SPLIT;
		File configFile = getConfigFile(true);
		if (configFile == null) {
			throw new IOException("Can't create read only data source config file.");
		}
		// The interned canonical path gives one monitor per file inside this JVM, and the FileLock
		// also guards against other processes.
		String fName = configFile.getCanonicalPath().intern();
		synchronized (fName) {
			RandomAccessFile raf = new RandomAccessFile(configFile, "rw");
			FileLock lock = raf.getChannel().lock();
			try {
				Properties config = new Properties();
				config.load(new RandomAccessFileInputStream(raf));
				// Removing the source's existing keys first means keys missing from the new map do
				// not survive.
				removeDataSourceProps(prefix, config);
				for (Map.Entry<String, String> e : props.entrySet()) {
					String key = prefix.concat(e.getKey());
					config.setProperty(key, e.getValue());
				}
				// Seeking and truncating before storing makes the new content fully replace the
				// old, even when it is shorter.
				raf.seek(0L);
				raf.setLength(0L);
				config.store(new RandomAccessFileOutputStream(raf), null);
			} finally {
				lock.release();
				raf.close();
			}
		}
	}

	private static void clearOldDataSource() {
		Map<String, DataSourceItem> tmpMap = dsMap;
		dsMap = Collections.emptyMap();
		for (DataSourceItem item : tmpMap.values()) {
			DataSource tmp = item.getDataSource();
			if (tmp instanceof DataSourceWrapper) {
				tmp = ((DataSourceWrapper) tmp).getBase();
			}
			((EmapPooledDataSource) tmp).close();
		}
	}

	private static Map<String, Map<String, String>> getConfig()
			throws IOException {
		File configFile = getConfigFile(false);
		if (configFile != null && configFile.isFile()) {
			return InitialDataSource.readConfig(new FileInputStream(configFile));
		}
		return null;
	}

	/**
	 * The prefix includes the dot, so r1. does not match keys of r10.
	 */
	private static void removeDataSourceProps(String prefix, Properties props) {
		for (Iterator<Map.Entry<Object, Object>> itr =
				props.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<Object, Object> e = itr.next();
			String key = StringUtil.getString(e.getKey());
			if (key.startsWith(prefix)) {
				itr.remove();
			}
		}
	}

	/**
	 * With create false the file must already exist. With create true, the ROOT directory is made
	 * if needed, and the path is returned even though the file may not exist yet.
	 */
	private static File getConfigFile(boolean create) {
		File appRoot = AppManager.getAppRootDir();
		// 读取ROOT全局目录中的配置
		if (appRoot != null && (create || appRoot.isDirectory())) {
			File root = new File(appRoot, "ROOT");
			File configFile = new File(root, JDBC_CONFIG_FILE);
			if (configFile.isFile()
					|| (create && (root.isDirectory() || root.mkdirs()))) {
				return configFile;
			}
		}
		return null;
	}

}
