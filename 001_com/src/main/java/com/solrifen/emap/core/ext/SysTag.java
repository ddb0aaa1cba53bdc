/*
 * JSP tag that passes its type, params and var, with the page context, straight to
 * IEmapBase.doSysTag, which decides the output and the doStartTag result.
 */
package com.solrifen.emap.core.ext;

import com.solrifen.emap.core.Tool;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 系统标签.
 * type为处理的类型(如: JSP_PATH, 或"应用名:bean名"指定应用中的处理者),
 * params为处理的参数, var为结果存放的request属性名, 未设置时直接输出.
 */
public class SysTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private String type;
	/**
	 * Declared as Object, so a tag attribute expression can supply a value that is not a string;
	 * the value is forwarded unchanged.
	 */
	private Object params;
	private String var;

	public int doStartTag()
			throws JspException {
		return Tool.getEmapBase().doSysTag(this.type, this.params, this.var, this.pageContext);
	}

	public int doEndTag()
			throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * Clearing the fields lets a pooled instance start without the values from its previous use.
	 */
	public void release() {
		this.type = null;
		this.params = null;
		this.var = null;
		super.release();
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getParams() {
		return this.params;
	}

	public void setParams(Object params) {
		this.params = params;
	}

	public String getVar() {
		return this.var;
	}

	public void setVar(String var) {
		this.var = var;
	}

}
