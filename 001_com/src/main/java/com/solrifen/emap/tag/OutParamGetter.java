/*
 * Supplies the page's current JspWriter as the argument for Writer or JspWriter parameters.
 */
package com.solrifen.emap.tag;

import javax.servlet.jsp.PageContext;

class OutParamGetter implements ParamGetter {

	static final OutParamGetter INSTANCE = new OutParamGetter();

	public Object getParam(PageContext context, String params) {
		return context.getOut();
	}

}
