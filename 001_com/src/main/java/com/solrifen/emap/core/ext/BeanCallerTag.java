/*
 * JSP tag that stores its attributes and hands the whole tag, with the page context, to the
 * running IEmapBase, which performs the call and decides the doStartTag result.
 */
package com.solrifen.emap.core.ext;

import com.solrifen.emap.core.Tool;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 调用bean方法的标签.
 * 通过id指定spring中的bean, 或通过className指定类(调用静态方法),
 * method为调用的方法名, params为方法的参数.
 */
public class BeanCallerTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private String className;
	private String method;
	private String params;
	private String var;
	private boolean printResult;

	public int doStartTag()
			throws JspException {
		// Tool.getEmapBase throws IllegalStateException when the base has not started, so the tag
		// fails in that case.
		return Tool.getEmapBase().doBeanCallerTag(this, this.pageContext);
	}

	public int doEndTag()
			throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * Containers may reuse tag instances, so release resets every attribute before the next use.
	 */
	public void release() {
		this.className = null;
		this.method = null;
		this.params = null;
		this.var = null;
		this.printResult = false;
		super.release();
	}

	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethod() {
		return this.method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getParams() {
		return this.params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getVar() {
		return this.var;
	}

	public void setVar(String var) {
		this.var = var;
	}

	public boolean isPrintResult() {
		return this.printResult;
	}

	public void setPrintResult(boolean printResult) {
		this.printResult = printResult;
	}

}
