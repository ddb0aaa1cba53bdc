package com.solrifen.emap.core;

import com.solrifen.emap.base.core.IBaseContext;
import com.solrifen.emap.core.ext.BeanCallerTag;
import com.solrifen.emap.core.ext.EmapMessageTag;
import com.solrifen.emap.core.ext.ILogAppender;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Emap基础环境的接口, 由servlet容器的启动层调用.
 */
public interface IEmapBase {

	/**
	 * 初始化基础环境.
	 *
	 * @param workspace    工作目录
	 * @param context      servlet的环境
	 * @param contextName  应用部署的context名称
	 */
	void init(File workspace, ServletContext context, String contextName);

	/**
	 * 销毁基础环境.
	 */
	void destory();

	/**
	 * 获取加载基础环境的ClassLoader.
	 */
	ClassLoader getClassLoader();

	/**
	 * 获取基础环境的上下文.
	 */
	IBaseContext getBaseContext();

	/**
	 * 获取字符集过滤器.
	 */
	Filter getCharacterEncodingFilter(FilterConfig config);

	/**
	 * 获取emap的过滤器.
	 */
	Filter getEmapFilter(FilterConfig config);

	/**
	 * 在后台线程中初始化emap的servlet.
	 */
	void initEmapServlet(ServletConfig config);

	/**
	 * 获取emap的servlet, 尚未初始化完成时返回null.
	 */
	Servlet getEmapServlet();

	/**
	 * 获取日志输出者.
	 */
	ILogAppender getLogAppender(String name);

	/**
	 * 获取emap的日志输出者.
	 */
	ILogAppender getEmapLogAppender(String name);

	/**
	 * 获取异步的日志输出对象.
	 */
	Appendable getAsyncAppendable(ReentrantLock lock, String charset, OutputStream out);

	/**
	 * 处理国际化消息标签.
	 */
	int doEmapMessageTag(EmapMessageTag tag, PageContext context)
			throws JspException;

	/**
	 * 处理系统标签.
	 */
	int doSysTag(String type, Object params, String var, PageContext context)
			throws JspException;

	/**
	 * 处理bean调用标签.
	 */
	int doBeanCallerTag(BeanCallerTag tag, PageContext context)
			throws JspException;

	/**
	 * 处理页面元数据标签.
	 */
	int doPageMetaTag(String pageFlag, String[] datas, PageContext context)
			throws JspException;

}
