package com.solrifen.emap.base.core;

import com.solrifen.emap.mvc.ICoreInfo;
import com.solrifen.emap.pedestal.core.ICoreApp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * 基础环境的上下文, 提供给启动层使用的系统信息.
 */
public interface IBaseContext {

	/**
	 * 学校编号.
	 */
	String getSchoolId();

	/**
	 * 首页的地址.
	 */
	String getMainPath();

	/**
	 * 出错页面的地址.
	 */
	String getErrorPath();

	/**
	 * 页面未找到的提示信息地址.
	 */
	String getNotFoundPath();

	/**
	 * 当前用户是否可对系统环境进行管理.
	 */
	boolean isManagerUser();

	/**
	 * 默认的字符集.
	 */
	String getDefaultCharset();

	/**
	 * 静态资源文件的根路径.
	 */
	String getStaticResourceRoot();

	/**
	 * 是否请求最小化的页面资源.
	 */
	boolean isMin(HttpServletRequest req);

	/**
	 * 获取请求中记录的出错信息.
	 */
	String getErrorMessage(HttpServletRequest req);

	/**
	 * 当前请求的信息.
	 */
	ICoreInfo getInfo();

	/**
	 * 当前线程下执行的应用.
	 */
	ICoreApp currentApp();

	/**
	 * 转到指定的路径执行.
	 */
	boolean changePath(
			String path, boolean increaseNested, PageContext page,
			HttpServletRequest req, HttpServletResponse resp);

}
