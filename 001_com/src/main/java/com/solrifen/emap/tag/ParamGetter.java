/*
 * Contract for building one method argument from the page context and the parameter string.
 */
package com.solrifen.emap.tag;

import javax.servlet.jsp.PageContext;

/**
 * 方法参数值的构造器.
 */
interface ParamGetter {

	public Object getParam(PageContext context, String params);

}
