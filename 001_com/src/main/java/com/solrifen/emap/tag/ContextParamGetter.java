/*
 * Supplies the PageContext itself as the argument for PageContext or JspContext parameters.
 */
package com.solrifen.emap.tag;

import javax.servlet.jsp.PageContext;

class ContextParamGetter implements ParamGetter {

	static final ContextParamGetter INSTANCE = new ContextParamGetter();

	public Object getParam(PageContext context, String params) {
		return context;
	}

}
