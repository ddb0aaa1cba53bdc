/*
 * Pairs each item attribute with its attribute key and a Chinese caption for that setting;
 * getValue gives the key and getAnnotation the caption. REQUIRED, HIDDEN and FORMAT use the same
 * keys as IEmapItem.REQUIRED_NAME, HIDDEN_NAME and FORMAT_NAME, while PARRERN's key "pattern" is
 * the only one outside the "web." prefix.
 */
package com.solrifen.emap.model2;

public enum AttributeEnum {
	
	
	REQUIRED("web.required", "必填"),
	HIDDEN("web.hidden", "是否隐藏"),
	GRIDREQUIRED("web.grid.required","是否必填"),
	GRIDHIDDEN("web.grid.hidden", "是否隐藏"),
	GRIDFIXED("web.grid.fixed", "是否固定"),
	GRIDJSONPARAM("web.grid.JSONParam", "JSON参数"),
	GRIDREADONLY("web.grid.readonly", "是否只读"),
	FORMREQUIRED("web.form.required","是否必填"),
	FORMHIDDEN("web.form.hidden", "是否隐藏"),
	FORMJSONPARAM("web.form.JSONParam", "JSON参数"),
	FORMREADONLY("web.form.readonly", "是否只读"),
	SEARCHHIDDEN("web.search.hidden", "是否隐藏"),
	SEARCHJSONPARAM("web.search.JSONParam", "JSON参数"),
	PARRERN("pattern", "格式"),
	FORMAT("web.format", "显示格式"),
	CHECKSIZE("web.checkSize", "长度"),
	CHECKTYPE("web.checkType", "类型"),
	CHECKEXP("web.checkExp", "正则表达式");
	
	private final String value;
	private final String annotation;
	AttributeEnum(String value, String annotation){
		this.value = value;
		this.annotation = annotation;
	}
	
	public String getValue() {
		return value;
	}

	public String getAnnotation() {
		return annotation;
	}

}
