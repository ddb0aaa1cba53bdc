/*
 * Static emptiness checks for collections and maps that treat null as empty, so callers need no
 * separate null test.
 */
package com.solrifen.emap.base.util;

import java.util.Collection;
import java.util.Map;

/**
 * 集合辅助工具类
 *
 */
public final class ListUtil {

	private ListUtil() {
		super();
	}

	/**
	 * 判断集合是否为null或没有元素
	 */
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/**
	 * 判断Map是否为null或没有元素
	 */
	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

}
