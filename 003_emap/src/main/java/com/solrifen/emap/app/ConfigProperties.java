/*
 * Presents a PropertiesManager as a read-only java.util.Properties. Each lookup and each list of
 * names goes to the manager on every call, so nothing is cached between reloads.
 */
package com.solrifen.emap.app;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import self.micromagic.util.PropertiesManager;

/**
 * 以Properties的形式读取应用配置(PropertiesManager)的属性.
 * 这是一个只读视图, 读取时总是取配置中的当前值, 配置重新载入后即可读到新值;
 * 返回的值中的动态属性已被解析.
 */
public class ConfigProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	private final transient PropertiesManager config;

	public ConfigProperties(PropertiesManager config) {
		this.config = config;
	}

	@Override
	public String getProperty(String key) {
		return this.config.getResolvedProperty(key);
	}

	/**
	 * Falls back to defaultValue only when the manager's resolved value is null.
	 */
	@Override
	public String getProperty(String key, String defaultValue) {
		String value = this.getProperty(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * 此对象是应用配置的只读视图, 不能修改.
	 */
	@Override
	public synchronized Object put(Object key, Object value) {
		// Properties.setProperty and load both store through put, so they also throw here.
		throw new UnsupportedOperationException("The app config properties is read only.");
	}

	@Override
	public Object get(Object key) {
		// A key that is not a String gives null instead of an exception, so get and getProperty
		// agree for String keys.
		return key instanceof String ? this.getProperty((String) key) : null;
	}

	@Override
	public boolean containsKey(Object key) {
		return key instanceof String && this.config.contains((String) key);
	}

	@Override
	public Enumeration<?> propertyNames() {
		return Collections.enumeration(this.stringPropertyNames());
	}

	@Override
	public Set<String> stringPropertyNames() {
		return Collections.unmodifiableSet(new LinkedHashSet<String>(this.config.getPropertyNames()));
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		// The current names are copied into an ordered set, so the enumeration is a snapshot that
		// a later reload of the configuration does not change.
		return Collections.enumeration(new LinkedHashSet<Object>(this.config.getPropertyNames()));
	}

	@Override
	public synchronized int size() {
		// The manager's name set is read on each call, and isEmpty builds on it, so both follow
		// reloads.
		return this.config.getPropertyNames().size();
	}

	@Override
	public synchronized boolean isEmpty() {
		return this.size() == 0;
	}

}
