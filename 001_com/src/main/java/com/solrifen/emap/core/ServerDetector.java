/*
 * Reports whether WebLogic or WebSphere is present by looking for a marker class file as a
 * resource. Each answer is cached in a Boolean that stays null until it is first asked for.
 */
package com.solrifen.emap.core;

/**
 * 检测当前运行的应用服务器.
 * 根据服务器特有的类是否存在来判断.
 */
public class ServerDetector {

	private static final String WEBLOGIC_CLASS = "weblogic/Server.class";
	private static final String WEBSPHERE_CLASS = "com/ibm/websphere/product/VersionInfo.class";

	private static Boolean webLogic;
	private static Boolean webSphere;

	private ServerDetector() {}

	/**
	 * 是否运行在WebLogic中.
	 */
	public static boolean isWebLogic() {
		Boolean tmp = webLogic;
		if (tmp == null) {
			tmp = Boolean.valueOf(hasClass(WEBLOGIC_CLASS));
			webLogic = tmp;
		}
		return tmp.booleanValue();
	}

	/**
	 * 是否运行在WebSphere中.
	 */
	public static boolean isWebSphere() {
		Boolean tmp = webSphere;
		if (tmp == null) {
			tmp = Boolean.valueOf(hasClass(WEBSPHERE_CLASS));
			webSphere = tmp;
		}
		return tmp.booleanValue();
	}

	private static boolean hasClass(String resName) {
		ClassLoader[] loaders = {
			ServerDetector.class.getClassLoader(),
			Thread.currentThread().getContextClassLoader(),
			ClassLoader.getSystemClassLoader()
		};
		// Null loaders, such as a missing context loader, are skipped, and the first loader that
		// finds the resource decides true.
		for (ClassLoader loader : loaders) {
			if (loader != null && loader.getResource(resName) != null) {
				return true;
			}
		}
		return false;
	}

}
