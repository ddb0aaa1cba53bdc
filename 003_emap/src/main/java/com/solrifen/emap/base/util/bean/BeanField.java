/*
 * Describes one bean property as four strings: the property name, the class name of its type, and
 * the names of its write and read methods. Only stores them; nothing checks that they match.
 */
package com.solrifen.emap.base.util.bean;

/**
 * Java Bean中一个属性的描述信息: 属性名、类型及读写方法名.
 */
public class BeanField {

	/**
	 * 属性名.
	 */
	private String fieldName;

	/**
	 * 属性类型的类名.
	 */
	private String fieldType;

	/**
	 * 写方法名.
	 */
	private String writeName;

	/**
	 * 读方法名.
	 */
	private String readName;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getWriteName() {
		return writeName;
	}

	public void setWriteName(String writeName) {
		this.writeName = writeName;
	}

	public String getReadName() {
		return readName;
	}

	public void setReadName(String readName) {
		this.readName = readName;
	}

}
