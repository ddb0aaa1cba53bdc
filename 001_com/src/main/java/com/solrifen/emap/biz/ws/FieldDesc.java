/*
 * Immutable description of one bean field: its name, its type descriptor and whether it is
 * required. The constructor rejects a null name or type, so both getters always return non-null
 * values.
 */
package com.solrifen.emap.biz.ws;

/**
 * bean字段描述
 * 
 */
public class FieldDesc {

	/**
	 * 属性名称
	 */
	private final String name;

	/**
	 * 成员类型
	 */
	private final ITypeDesc type;

	/**
	 * 是否必须
	 */
	private final boolean required;

	public FieldDesc(String name, ITypeDesc type, boolean required) {
		if (name == null || type == null) {
			throw new NullPointerException("The name or type can't be null.");
		}
		this.name = name;
		this.type = type;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public ITypeDesc getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

}
