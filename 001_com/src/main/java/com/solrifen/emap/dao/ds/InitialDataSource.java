/*
 * Reads data source configuration at startup and publishes each source, plus a
 * DataSourceTransactionManager bound to it, as Spring beans. Configuration comes from the first of
 * these found: jdbc.properties in the workspace ROOT directory, jdbc.properties on the classpath,
 * or the Resource elements of META-INF/context.xml. Each configured name maps to a DataSourceItem,
 * and names pointing at the same JNDI resource share one item and one bean pair. Lookups fall back
 * to ReadOnlyDataSource, and initDataSource must run before any getter can return a configured
 * source.
 */
package com.solrifen.emap.dao.ds;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.util.SpringUtil;
import com.solrifen.emap.base.util.StringUtil;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.pedestal.core.AppManager;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

import self.micromagic.eterna.digester2.dom.DocumentTool;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;

/**
 * 初始化数据源的辅助类.
 * 
 * 
 */
public class InitialDataSource {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	static final String EC_DS_CONFIG = "#E2140600021";

	static final String EC_DS_NOT_FOUND = "#E2140200013";

	/**
	 * Appended to a source's bean name to form its transaction manager bean name, e.g.
	 * "JNDI:jdbc/main" gives "JNDI:jdbc/main-transaction".
	 */
	static final String TRANSACTION_SUFFIX = "-transaction";

	/**
	 * 数据源名称中的分割字符.
	 * 
	 */
	static final char DS_NAME_SPLIT = '.';

	private static final String JDBC_CONFIG_FILE = "jdbc.properties";

	private static final String CONTEXT_PATH = "/META-INF/context.xml";

	private static final String JNDI_FLAG = "jndi";

	/**
	 * 是否使用数据库连接的包装类.
	 * 
	 */
	private static final boolean USE_WRAPPER = "1".equals(EmapTool
			.getProperty("emap.ds.wrapper"));

	/**
	 * 数据源的列表(数据源的名称，事务管理对象的名称).
	 * 
	 */
	private static Map<String, DataSourceItem> dsMap = Collections.emptyMap();

	/**
	 * Starts true and is cleared only by initDataSource, when no source at all, or none under the
	 * default id, was loaded.
	 */
	private static boolean hasDefaultDS = true;

	private InitialDataSource() {
	}

	/**
	 * 检查是否有默认的数据源.
	 * 
	 */
	public static boolean hasDefaultDataSource() {
		return hasDefaultDS;
	}

	/**
	 * 判断指定的数据源是否存在.
	 * 
	 */
	public static boolean hasDataSource(String name) {
		// Checks only the main map; read-only sources are not counted here.
		return dsMap.containsKey(name);
	}

	/**
	 * 获取指定数据源的资源名.
	 * 
	 */
	public static String getDataSourceRes(String name) {
		DataSourceItem item = dsMap.get(name);
		// Returns the shared resource key, such as JNDI:<jndi name> or SPECIAL:<key>, not the
		// configured name.
		return item != null ? item.getName() : null;
	}

	/**
	 * 获得可用的数据源名数组.
	 * 
	 */
	public static String[] getDataSourceNames() {
		return dsMap.keySet().toArray(new String[dsMap.size()]);
	}

	/**
	 * 获取指定的数据源的事务管理对象.
	 * 
	 */
	static PlatformTransactionManager getDataSourceTransactionManager(
			String name) {
		return getDataSourceItem(name).getTransactionManager();
	}

	/**
	 * 获取指定的数据源.
	 * 
	 */
	public static DataSource getDataSource(String name) {
		return getDataSourceItem(name).getDataSource();
	}

	/**
	 * 获取指定的数据源所代表的数据库名称.
	 * 
	 */
	public static String getDataBaseName(String name) {
		return getDataSourceItem(name).getDataBaseName();
	}

	static DataSourceItem getDataSourceItem(String name) {
		DataSourceItem item = dsMap.get(name);
		if (item == null) {
			// Falls back to the read-only sources; ReadOnlyDataSource throws EternaException
			// itself when the name is unknown there too.
			item = ReadOnlyDataSource.getDataSourceItem(name);
		}
		if (item == null) {
			throw new EternaException(EC_DS_NOT_FOUND
					+ " Not found the data source [" + name + "].");
		}
		return item;
	}

	/**
	 * 初始化数据源和事务管理对象.
	 * 
	 */
	public static void initDataSource(ServletContext servletContext) {
		Map<String, Map<String, String>> param = null;
		try {
			param = getConfig(servletContext);
		} catch (IOException ex) {
			throw new ExceptionWrapper(ex);
		}
		// A null param means no configuration source was found. dsMap then keeps its current
		// content, and the emptiness check below still runs.
		if (param != null) {
			Map<String, DataSourceItem> tmpMap =
					new HashMap<String, DataSourceItem>();
			Map<String, DataSourceItem> itemMap =
					new HashMap<String, DataSourceItem>();
			for (Map.Entry<String, Map<String, String>> e : param.entrySet()) {
				String key = e.getKey();
				Map<String, String> props = e.getValue();
				try {
					LOG.info("Init data source [" + key + "] = " + props.keySet() + ".");
					String tmpValue = props.get(JNDI_FLAG);
					// JNDI sources are keyed by their JNDI name so that several configured names
					// can share one item. For example, a.jndi=x and b.jndi=x both map to JNDI:x.
					// Pooled sources are keyed by their own configured name.
					String res =
							tmpValue != null ? "JNDI:".concat(tmpValue)
									: "SPECIAL:".concat(key);

					DataSourceItem item = itemMap.get(res);
					if (item == null) {
						if (tmpValue != null) {
							// 在jndi中的数据源
							DataSource obj = InitialContextUtil
									.lookup(tmpValue);
							initDataSourceInfo(checkNeedWrapper(obj), res);
						} else {
							DataSource obj = makePooledDataSource(key, props);
							initDataSourceInfo(obj, res);
						}
						// Only the transaction bean name is stored; DataSourceItem resolves both
						// beans from Spring later, on demand.
						String transName = res.concat(TRANSACTION_SUFFIX);
						item = new DataSourceItem(res, transName);
						itemMap.put(res, item);
					}
					tmpMap.put(key, item);
				} catch (Exception ex) {
					String msg = getCodeByError(ex, "00011")
							+ " Error in init datasource [" + key + "] = "
							+ props.keySet() + ".";
					LOG.error(msg, ex);
				}
			}
			// Replaced as a whole after the loop, so readers never see a partly built map.
			dsMap = tmpMap;
		}
		// The message says whether the workspace is absent, is a directory, or is not a directory.
		if (dsMap.isEmpty()) {
			String msg = EC_DS_CONFIG + " Not found any data soure, ";
			File appRoot = AppManager.getAppRootDir();
			if (appRoot == null) {
				msg += "the workspace isn't exists.";
			} else if (appRoot.isDirectory()) {
				msg += "please check your workspace [" + appRoot + "].";
			} else {
				msg += "the workspace [" + appRoot + "] isn't a directory.";
			}
			LOG.error(msg);
			hasDefaultDS = false;
		} else if (!dsMap.containsKey(DaoService.getDefaultDataSourceId())) {
			LOG.error(EC_DS_CONFIG + " Not found the default data soure ["
					+ DaoService.getDefaultDataSourceId() + "].");
			hasDefaultDS = false;
		}
	}

	/**
	 * Shared with ReadOnlyDataSource so both build pools the same way, including the optional
	 * wrapper.
	 */
	static DataSource makePooledDataSource(String key,
			Map<String, String> props) throws IntrospectionException {
		return checkNeedWrapper(new EmapPooledDataSource(key, props));
	}

	/**
	 * 获取数据源的配置.
	 * 
	 */
	private static Map<String, Map<String, String>> getConfig(
			ServletContext servletContext) throws IOException {
		File appRoot = AppManager.getAppRootDir();
		// 读取ROOT全局目录中的配置
		if (appRoot != null && appRoot.isDirectory()) {
			File root = new File(appRoot, "ROOT");
			File configFile = new File(root, JDBC_CONFIG_FILE);
			if (configFile.isFile()) {
				LOG.info("Read ROOT jdbc config [" + configFile + "].");
				// The first configuration source found wins; later ones are not read or merged.
				return readConfig(new FileInputStream(configFile));
			}
		}
		// 读取RUNTIME配置
		InputStream in = InitialDataSource.class
				.getResourceAsStream("/" + JDBC_CONFIG_FILE);
		if (in != null) {
			LOG.info("Read RUNTIME jdbc config [class:/" + JDBC_CONFIG_FILE
					+ "].");
			return readConfig(in);
		}
		// 读取标准的context.xml
		in = servletContext.getResourceAsStream(CONTEXT_PATH);
		if (in != null) {
			LOG.info("Read CONTEXT jdbc config.");
			try {
				Document doc = DocumentTool.createDoc(in);
				Map<String, Map<String, String>> param =
						new HashMap<String, Map<String, String>>();
				for (Iterator<?> itr = doc.getRootElement().elementIterator(
						"Resource"); itr.hasNext();) {
					Element e = (Element) itr.next();
					// Each Resource needs both an id, used as the data source name, and a name,
					// used as the JNDI name; an entry missing either one is skipped.
					String key = e.attributeValue("id");
					String jndi = e.attributeValue("name");
					if (!StringTool.isEmpty(key) && !StringTool.isEmpty(jndi)) {
						param.put(key,
								Collections.singletonMap(JNDI_FLAG, jndi));
					}
				}
				return param;
			} catch (DocumentException ex) {
				throw new ExceptionWrapper(ex);
			}
		}
		return null;
	}

	/**
	 * Groups flat properties by the text before the first dot. For example, db.url=u and db.user=x
	 * give {db={url=u, user=x}}. A key with no dot, such as db=v, is stored under the sub-key "",
	 * and a.b.c gives main key a with sub-key b.c.
	 */
	static Map<String, Map<String, String>> readConfig(InputStream config)
			throws IOException {
		Map<String, Map<String, String>> result =
				new HashMap<String, Map<String, String>>();
		Properties props = new Properties();
		Utility.loadProperties(props, config);
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			String key = StringUtil.getString(e.getKey());
			String value = StringUtil.getString(e.getValue());
			int index = key.indexOf(DS_NAME_SPLIT);
			String mainKey = index != -1 ? key.substring(0, index) : key;
			String subKey = index != -1 ? key.substring(index + 1) : "";
			Map<String, String> tmp = result.get(mainKey);
			if (tmp == null) {
				tmp = new HashMap<String, String>();
				result.put(mainKey, tmp);
			}
			tmp.put(subKey, value);
		}
		return result;
	}

	/**
	 * Registers the data source as a singleton under key, and a transaction manager definition
	 * bound to it under key plus the suffix; these are the names DataSourceItem resolves later.
	 */
	private static void initDataSourceInfo(DataSource ds, String key) {
		SpringUtil.registerSingleton(key, ds);
		BeanDefinitionBuilder transBuilder = BeanDefinitionBuilder
				.genericBeanDefinition(DataSourceTransactionManager.class);
		AbstractBeanDefinition transBeanDefinition = transBuilder
				.getBeanDefinition();
		MutablePropertyValues transValues = new MutablePropertyValues();
		transValues.add("dataSource", ds);
		transBeanDefinition.setPropertyValues(transValues);
		SpringUtil.registerBeanDefinition(key.concat(TRANSACTION_SUFFIX),
				transBeanDefinition);
	}

	private static DataSource checkNeedWrapper(DataSource ds) {
		return USE_WRAPPER ? new DataSourceWrapper(ds) : ds;
	}

	/**
	 * SocketException is tested before SQLException. For example, subCode 00011 with an
	 * SQLException gives #E2140200011.
	 */
	static String getCodeByError(Throwable ex, String subCode) {
		if (ex instanceof SocketException) {
			return "#E21405".concat(subCode);
		} else if (ex instanceof SQLException) {
			return "#E21402".concat(subCode);
		} else {
			return "#E21406".concat(subCode);
		}
	}

}
