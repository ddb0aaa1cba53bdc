/*
 * JSP message tag that stores its attributes and passes the whole tag, with the page context, to
 * IEmapBase.doEmapMessageTag, which produces the message and the doStartTag result.
 */
package com.solrifen.emap.core.ext;

import com.solrifen.emap.core.Tool;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 国际化消息标签.
 * app为获取消息的应用, 未设置时使用当前应用.
 */
public class EmapMessageTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private String app;
	private String code;
	private Object arguments;
	private String argumentSeparator;
	private String text;
	private String var;
	private String scope;
	/**
	 * htmlEscape and javaScriptEscape are Boolean rather than boolean, so null can mark an
	 * attribute that was never set, as distinct from an explicit false.
	 */
	private Boolean htmlEscape;
	private Boolean javaScriptEscape;

	public int doStartTag()
			throws JspException {
		// Fails with IllegalStateException if the emap base has not started yet.
		return Tool.getEmapBase().doEmapMessageTag(this, this.pageContext);
	}

	public int doEndTag()
			throws JspException {
		// Page evaluation always continues after the tag.
		return EVAL_PAGE;
	}

	/**
	 * Resets all nine attributes to null or their defaults, so a pooled instance does not carry
	 * values from a previous use.
	 */
	public void release() {
		this.app = null;
		this.code = null;
		this.arguments = null;
		this.argumentSeparator = null;
		this.text = null;
		this.var = null;
		this.scope = null;
		this.htmlEscape = null;
		this.javaScriptEscape = null;
		super.release();
	}

	public String getApp() {
		return this.app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getCode() {
		return this.code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Object getArguments() {
		return this.arguments;
	}

	public void setArguments(Object arguments) {
		this.arguments = arguments;
	}

	public String getArgumentSeparator() {
		return this.argumentSeparator;
	}

	public void setArgumentSeparator(String argumentSeparator) {
		this.argumentSeparator = argumentSeparator;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getVar() {
		return this.var;
	}

	public void setVar(String var) {
		this.var = var;
	}

	public String getScope() {
		return this.scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public Boolean getHtmlEscape() {
		return this.htmlEscape;
	}

	public void setHtmlEscape(Boolean htmlEscape) {
		this.htmlEscape = htmlEscape;
	}

	public Boolean getJavaScriptEscape() {
		return this.javaScriptEscape;
	}

	public void setJavaScriptEscape(Boolean javaScriptEscape) {
		this.javaScriptEscape = javaScriptEscape;
	}

}
