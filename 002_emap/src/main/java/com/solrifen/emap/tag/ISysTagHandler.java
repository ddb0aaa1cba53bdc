/*
 * One-method callback that receives a value, a referer string and the JSP page context, and may
 * throw JspException.
 */
package com.solrifen.emap.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public interface ISysTagHandler {
	void execute(Object v, String referer, PageContext pc) throws JspException ;
}
