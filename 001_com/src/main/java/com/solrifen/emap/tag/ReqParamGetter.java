/*
 * Supplies the current servlet request as the argument, ignoring the tag's parameter string.
 */
package com.solrifen.emap.tag;

import javax.servlet.jsp.PageContext;

class ReqParamGetter implements ParamGetter {

	static final ReqParamGetter INSTANCE = new ReqParamGetter();

	public Object getParam(PageContext context, String params) {
		return context.getRequest();
	}

}
