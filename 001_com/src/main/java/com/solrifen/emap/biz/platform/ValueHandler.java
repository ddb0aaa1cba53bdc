/*
 * Pairs a condition property with one search value and builds the ValuePreparer from them only
 * when create is called, asking the property anew on each call.
 */
package com.solrifen.emap.biz.platform;

import com.solrifen.emap.dao.SubScript;

import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.search.ConditionProperty;

class ValueHandler implements SubScript.PreparerHandler
{
	public ValueHandler(ConditionProperty property, Object value)
	{
		this.property = property;
		this.value = value;
	}

	@Override
	public ValuePreparer create()
	{
		return this.property.createValuePreparer(this.value);
	}

	private final ConditionProperty property;
	private final Object value;
}
