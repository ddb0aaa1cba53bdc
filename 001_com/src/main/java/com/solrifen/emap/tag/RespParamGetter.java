/*
 * Supplies the current servlet response as the argument, ignoring the tag's parameter string.
 */
package com.solrifen.emap.tag;

import javax.servlet.jsp.PageContext;

class RespParamGetter implements ParamGetter {

	static final RespParamGetter INSTANCE = new RespParamGetter();

	public Object getParam(PageContext context, String params) {
		return context.getResponse();
	}

}
