/*
 * Describes one Java bean class as data: its class name and a list of BeanField entries for its
 * readable and writable properties, all stored through plain accessors.
 */
package com.solrifen.emap.base.util.bean;

import java.util.List;

/**
 * 一个Java Bean类的描述信息: 类名及可读写的属性.
 */
public class Bean {

	/**
	 * 类名.
	 */
	private String className;

	/**
	 * 可读写的属性.
	 */
	private List<BeanField> beanFields;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public List<BeanField> getBeanFields() {
		return beanFields;
	}

	public void setBeanFields(List<BeanField> beanFields) {
		this.beanFields = beanFields;
	}

}
