/*
 * Builds the search condition "col op ?" and binds it to the condition's defaultValue attribute
 * rather than to the user's input; the input only decides whether a condition is built at all.
 * initialize sets the operator to "=" when none is configured. A DataHandler default, such as the
 * one DefValConverter makes for "env:" text, is resolved against the current AppData each time a
 * condition is built.
 */
package com.solrifen.emap.biz.platform;

import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.DataHandler;
import self.micromagic.eterna.search.BuilderResult;
import self.micromagic.eterna.search.ConditionProperty;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.AbstractConditionBuilder;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

/**
 * 当条件值不为空时，用属性defaultValue中的默认值构建条件；
 */
public class DefaultValueBuilder extends AbstractConditionBuilder {

	public DefaultValueBuilder() {
	}
	/**
	 * 初始化。
	 */
	public boolean initialize(EternaFactory factory) {
		if (super.initialize(factory)) {
			return true;
		}
		// For example, with no operator configured, column STATUS gives "STATUS = ?".
		if (StringTool.isEmpty(this.operator)) {
			this.operator = "=";
		}
		return false;
	}

	/**
	 * 构建SQL语句。
	 * 
	 * @param colName
	 *            查询字段的名称
	 * @param value
	 *            查询过程中输入的值
	 * @param cp
	 *            查询语句所在的属性信息
	 */
	public BuilderResult buildeCondition(String colName, Object value, ConditionProperty cp) throws EternaException {
		// Empty input returns null, so no condition is built for it.
		if (StringTool.isEmpty(value)) {
			return null;
		}
		Object defaultValue = cp.getAttribute("defaultValue");
		// A missing defaultValue attribute also gives null.
		if (defaultValue == null) {
			return null;
		}
		StringAppender script = StringTool.createStringAppender();
		script.append(colName).append(' ').append(this.operator).append(" ?");
		if (defaultValue instanceof DataHandler) {
			AppData data = AppData.getCurrentData();
			// Resolved on each build, so the bound value comes from the current request's data and
			// not from the time of configuration.
			defaultValue = ((DataHandler)defaultValue).getData(data, false);
		}
		// The preparer binds the default value, never the user's input.
		ValuePreparer p = cp.createValuePreparer(defaultValue);
		return new BuilderResult(script.toString(), new ValuePreparer[]{p});
	}

}
