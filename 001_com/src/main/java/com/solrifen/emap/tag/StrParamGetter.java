/*
 * Supplies the tag's raw parameter string, which may be null, as a String argument.
 */
package com.solrifen.emap.tag;

import javax.servlet.jsp.PageContext;

class StrParamGetter implements ParamGetter {

	static final StrParamGetter INSTANCE = new StrParamGetter();

	public Object getParam(PageContext context, String params) {
		return params;
	}

}
