/*
 * c3p0 pooled data source built from a name and a map of string settings. The constructor keeps a
 * copy of the settings, then applies each key that names a bean property of this class through a
 * BeanMap, logging and skipping unknown keys. getProps returns a read-only view of that copy whose
 * toString masks password values.
 */
package com.solrifen.emap.dao.ds;

import com.solrifen.emap.base.core.EmapTool;

import com.mchange.v2.c3p0.AbstractComboPooledDataSource;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import self.micromagic.cg.BeanDescriptor;
import self.micromagic.cg.BeanMap;
import self.micromagic.cg.BeanTool;

/**
 * 平台使用的连接池数据源(基于c3p0).
 * 配置中的每一项对应c3p0数据源的一个属性, 如driverClass, jdbcUrl, user, password,
 * maxPoolSize等; properties项为传给JDBC驱动的属性, 格式为"name1:value1;name2:value2".
 * 
 */
public class EmapPooledDataSource extends AbstractComboPooledDataSource {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	static {
		// ReadOnlyDataSource在初始化时注册properties属性的转换类,
		// 需保证其在设置属性之前已完成初始化
		try {
			Class.forName(ReadOnlyDataSource.class.getName(), true,
					EmapPooledDataSource.class.getClassLoader());
		} catch (ClassNotFoundException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * 创建数据源时使用的配置.
	 */
	private final Map<String, String> props;

	/**
	 * 根据配置创建一个连接池数据源.
	 *
	 * @param key    数据源的名称
	 * @param props  数据源的配置
	 */
	public EmapPooledDataSource(String key, Map<String, String> props) {
		// The copy is taken before any setting is applied, so later changes to the caller's map do
		// not alter what getProps reports; a null map fails here with NullPointerException.
		this.props = new HashMap<String, String>(props);
		this.setDataSourceName(key);
		BeanDescriptor descriptor = BeanTool.getBeanDescriptor(EmapPooledDataSource.class);
		BeanMap beanMap = BeanTool.getBeanMap(this);
		for (Map.Entry<String, String> e : props.entrySet()) {
			String name = e.getKey();
			// A key is known only when the bean descriptor has a cell for it: "maxPoolSize" is
			// set, while a misspelt "maxPoolSiz" only produces a warning.
			if (descriptor.getCell(name) == null) {
				LOG.warn("Unknown property [" + name + "] in data source [" + key + "].");
			} else {
				// Values stay strings here; any conversion to the property's type is left to the
				// BeanMap.
				beanMap.put(name, e.getValue());
			}
		}
	}

	/**
	 * 获取创建数据源时使用的配置(只读).
	 * 返回对象的toString中不会显示密码, 以免连接池输出配置信息时泄露.
	 */
	public Map<String, Object> getProps() {
		return new PropsView(this.props);
	}

	/**
	 * 配置的只读视图, toString时隐藏密码.
	 */
	private static final class PropsView extends AbstractMap<String, Object> {

		private final Map<String, Object> base;

		PropsView(Map<String, String> props) {
			// Wrapping the copy in an unmodifiable map, and not overriding put, makes the view
			// read-only, and removals through entrySet fail as well.
			this.base = Collections.<String, Object>unmodifiableMap(props);
		}

		@Override
		public Set<Map.Entry<String, Object>> entrySet() {
			return this.base.entrySet();
		}

		@Override
		public Object get(Object key) {
			return this.base.get(key);
		}

		@Override
		public boolean containsKey(Object key) {
			return this.base.containsKey(key);
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder(128).append('{');
			for (Map.Entry<String, Object> e : this.base.entrySet()) {
				if (buf.length() > 1) {
					buf.append(", ");
				}
				String name = e.getKey();
				// Any key containing "password" in any case is masked, so both "password" and
				// "jdbcPassword" print as "******", while all other values print as they are.
				boolean secret = name != null && name.toLowerCase().contains("password");
				buf.append(name).append('=').append(secret ? "******" : e.getValue());
			}
			return buf.append('}').toString();
		}
	}

}
