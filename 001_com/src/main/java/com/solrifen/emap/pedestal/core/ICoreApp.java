package com.solrifen.emap.pedestal.core;

import java.io.File;

/**
 * 应用的基本接口.
 */
public interface ICoreApp {

	/**
	 * 获取应用名称.
	 */
	String getName();

	/**
	 * 获取应用唯一标识.
	 */
	String getId();

	/**
	 * 应用版本, 大版本号.
	 */
	String getVersion();

	/**
	 * 获取应用所在目录.
	 */
	File getPath();

	/**
	 * 应用是否有效.
	 */
	boolean isValid();

	/**
	 * 获取应用的ClassLoader.
	 */
	ClassLoader getClassLoader();

}
