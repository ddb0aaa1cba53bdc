/*
 * Writes the properties cell of an EmapPooledDataSource. It parses the incoming value as a map,
 * with ";" between entries and ":" between key and value, and merges it into the bean's existing
 * Properties instead of replacing them. The wrapped writer is used only to report the member.
 */
package com.solrifen.emap.dao.ds;

import java.lang.reflect.Member;
import java.util.Map;
import java.util.Properties;

import self.micromagic.cg.BeanMap;
import self.micromagic.cg.CellDescriptor;
import self.micromagic.cg.proxy.BeanPropertyWriter;
import self.micromagic.util.converter.MapConverter;

/**
 * EmapPooledDataSource的properties属性的转换类.
 * 
 */
class EmapDataSourcePropertiesWriter implements BeanPropertyWriter {

	private final MapConverter converter = new MapConverter();
	private final BeanPropertyWriter base;

	public EmapDataSourcePropertiesWriter(BeanPropertyWriter base) {
		this.converter.setItemDelimiter(";");
		this.converter.setKvDelimiter(':');
		this.base = base;
	}

	@Override
	public Member getMember() {
		return this.base.getMember();
	}

	public int setBeanValue(CellDescriptor cd, int[] indexs, Object bean,
			Object value, String prefix, BeanMap beanMap, Object originObj,
			Object oldValue) {
		Map<?, ?> map = this.converter.convertToMap(value);
		if (map != null) {
			EmapPooledDataSource ds = (EmapPooledDataSource) bean;
			Properties props = ds.getProperties();
			if (props == null) {
				props = new Properties();
			}
			props.putAll(map);
			ds.setProperties(props);
		}
		// 1 means the value was applied; 0 means conversion gave no map and the bean was left
		// unchanged.
		return map == null ? 0 : 1;
	}

}
