package com.solrifen.emap.mvc;

import com.solrifen.emap.pedestal.core.ICoreApp;

/**
 * 当前请求的基本信息.
 */
public interface ICoreInfo {

	/**
	 * 请求的根路径.
	 */
	String getRoot();

	/**
	 * 请求的应用名称.
	 */
	String getAppName();

	/**
	 * 请求的模块名称.
	 */
	String getModuleName();

	/**
	 * 请求的页面名称.
	 */
	String getPageName();

	/**
	 * 是否为非应用页面的路径.
	 */
	boolean isOtherPath();

	/**
	 * 请求所在的应用.
	 */
	ICoreApp getApp();

}
