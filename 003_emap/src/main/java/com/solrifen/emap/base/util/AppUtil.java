/*
 * Static helpers that read application properties from an IEmapApp, which works only when it is an
 * AppContainer, and pass path checks on to PageActionMeta and PageInfoTool.
 */
package com.solrifen.emap.base.util;

import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.model2.impl.PageActionMeta;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppContainer;

import org.dom4j.Element;

/**
 * <strong>应用工具，提供应用相关的工具方法</strong>
 *
 */
public class AppUtil {

	/**
	 * 默认应用-系统编排目录名
	 */
	public static final String PATH_SYS_PART = "/sys/";

	/**
	 * 默认应用-编码目录名
	 */
	public static final String PATH_CODE_PART = "/code/";

	/**
	 * 应用中文名
	 */
	public static final String APP_CN = "appCN";

	/**
	 * 应用wws平台配置文件ID名
	 */
	public static final String WWS_APP_ID ="appInfo.id";

	/**
	 * 应用wws平台配置文件TOKEN名
	 */
	public static final String WWS_TOKEN = "appInfo.token";

	/**
	 * 获取应用属性值，应用不是AppContainer时返回null
	 * @return 应用属性值
	 */
	public static String getAppProperty(IEmapApp app, String name) {
		if (app instanceof AppContainer) {
			// The cast assumes the stored property is a String; any other type throws
			// ClassCastException here.
			return (String)((AppContainer)app).getAppProperty(name);
		}
		return null;
	}

	/**
	 * 获取应用扩展信息元素（appInfo.xml中,名称为ext的Element）
	 * @return 应用扩展信息元素
	 */
	public static Element getAppInfoExt(IEmapApp app) {
		Element e = null;
		if (app instanceof AppContainer) {
			// Same lookup as getAppProperty but under the fixed key appInfo.EXT, cast to a dom4j
			// Element; null for any app that is not an AppContainer.
			e = (Element)((AppContainer)app).getAppProperty("appInfo.EXT");
		}
		return e;
	}
	
	
	public static boolean isPathAttribute(String name) {
		return PageActionMeta.isPathAttr(name);
	}

	public static String cheString(String path){
		return PageInfoTool.checkContextPath(path);
	}
	
}
