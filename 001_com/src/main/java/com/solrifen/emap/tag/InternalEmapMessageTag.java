/*
 * Renders a message through Spring's MessageTag. It copies the attributes of an EmapMessageTag
 * onto a fresh instance and runs its start and end phases, taking the message source from a named
 * app or, by default, the current app.
 */
package com.solrifen.emap.tag;

import com.solrifen.emap.core.ext.EmapMessageTag;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.springframework.context.MessageSource;
import org.springframework.web.servlet.tags.MessageTag;

import self.micromagic.eterna.share.EternaException;

public class InternalEmapMessageTag extends MessageTag {

	private static final long serialVersionUID = 1L;

	public static int doEmapMessageTag(EmapMessageTag tag, PageContext context) throws JspException {
		InternalEmapMessageTag msgTag = new InternalEmapMessageTag();
		msgTag.setPageContext(context);
		msgTag.setId(tag.getId());
		msgTag.setApp(tag.getApp());
		msgTag.setCode(tag.getCode());
		msgTag.setArguments(tag.getArguments());
		// Optional attributes are copied only when set, so MessageTag keeps its own defaults
		// otherwise.
		if (tag.getArgumentSeparator() != null) {
			msgTag.setArgumentSeparator(tag.getArgumentSeparator());
		}
		msgTag.setText(tag.getText());
		msgTag.setVar(tag.getVar());
		if (tag.getScope() != null) {
			msgTag.setScope(tag.getScope());
		}
		if (tag.getHtmlEscape() != null) {
			msgTag.setHtmlEscape(tag.getHtmlEscape());
		}
		if (tag.getJavaScriptEscape() != null) {
			msgTag.setJavaScriptEscape(tag.getJavaScriptEscape());
		}
		msgTag.doStartTag();
		msgTag.doEndTag();
		return SKIP_BODY;
	}

	/**
	 * Name of the app whose Spring context serves messages; null means the current app.
	 */
	private String appName;

	public void setApp(String app) {
		this.appName = app;
	}

	/**
	 * Throws EternaException when the named app is unknown or not valid, instead of falling back
	 * to the current app.
	 */
	protected MessageSource getMessageSource() {
		if (appName == null) {
			return AppManager.currentApp().getSpring();
		}
		IEmapApp app = AppManager.getInstance().getApp(appName);
		if (app == null) {
			throw new EternaException("Not found app [" + appName + "].");
		} else if (!app.isValid()) {
			throw new EternaException("The app [" + appName + "] is invalid(" + app.getStatus() + ").");
		}
		return app.getSpring();
	}

}
