package com.solrifen.emap.base.common;

public class ClassTool {
	
	
	private ClassTool() {
		// empty
	}

	/**
	 * 检查class是否属于某个classLoader.
	 *
	 * @param searchLoader 要检查的classLoader
	 * @param clazz        要检查的class
	 * @return true表示找到该class
	 */
	public static boolean containsClass(ClassLoader searchLoader, Class<?> clazz) {
		return isParentLoader(searchLoader, clazz.getClassLoader(), true);
	}

	/**
	 * 检查是否为父classLoader.
	 *
	 * @param checkLoader 要检查的classLoader
	 * @param parentLoader  要检查的父classLoader
	 * @param enableEquals 相等时判断为true
	 * @return true表示checkLoader的父classLoader为parentLoader， 或者两者相等且enableEquals属性为true
	 */
	public static boolean isParentLoader(ClassLoader checkLoader, ClassLoader parentLoader, boolean enableEquals) {
		// The same loader counts as a parent only when enableEquals is true.
		if (checkLoader == parentLoader) {
			return enableEquals;
		}
		// A null parent is the bootstrap loader, an ancestor of every loader, so a class it loaded
		// is always found.
		if (parentLoader == null) {
			return true;
		}

		// Walks up checkLoader's parent chain; any level equal to parentLoader gives true.
		ClassLoader cl = checkLoader.getParent();
		return cl == null ? false : isParentLoader(cl, parentLoader, true);
	}

}
