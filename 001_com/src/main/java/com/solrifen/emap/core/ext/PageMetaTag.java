/*
 * JSP tag that splits the datas attribute into action names and passes them, with pageFlag and the
 * page context, to IEmapBase.doPageMetaTag.
 */
package com.solrifen.emap.core.ext;

import com.solrifen.emap.core.Tool;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 页面元数据标签, 以JSON输出页面的元数据.
 * pageFlag为存放页面对象的request属性名, 未设置时为"page",
 * datas为输出前需要执行的页面action名称, 多个用","分隔.
 */
public class PageMetaTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private String pageFlag;
	private String datas;

	public int doStartTag()
			throws JspException {
		String[] names = null;
		if (this.datas != null && this.datas.trim().length() > 0) {
			// Spaces around commas are removed, so " a , b ,c" gives [a, b, c]. "a,,b" keeps an
			// empty middle name, and a trailing comma adds no extra item. When datas is null or
			// blank, names stays null.
			names = this.datas.trim().split("\\s*,\\s*");
		}
		return Tool.getEmapBase().doPageMetaTag(this.pageFlag, names, this.pageContext);
	}

	public int doEndTag()
			throws JspException {
		return EVAL_PAGE;
	}

	public void release() {
		this.pageFlag = null;
		this.datas = null;
		super.release();
	}

	public String getPageFlag() {
		return this.pageFlag;
	}

	public void setPageFlag(String pageFlag) {
		this.pageFlag = pageFlag;
	}

	public String getDatas() {
		return this.datas;
	}

	public void setDatas(String datas) {
		this.datas = datas;
	}

}
