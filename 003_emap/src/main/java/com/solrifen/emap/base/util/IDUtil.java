/*
 * Draws primary keys from the shared IdGenerator sequences named number and string.
 */
package com.solrifen.emap.base.util;

import com.solrifen.emap.base.util.id.IdGenerator;

import java.io.Serializable;

/**
 * ID 工具类，提供应用ID生成器相关工具方法
 *
 */
public final class IDUtil {

	private IDUtil() {
		super();
	}

	/**
	 * <strong>从ID生成器生成一个number主键</strong>
	 * @return Long型主键ID
	 */
	public static Long generateLongId(){
		Serializable id = IdGenerator.getNextVal("number").nextVal();
		// The sequence value is parsed from its text, so a value that is not a decimal long throws
		// NumberFormatException.
		return Long.parseLong(id.toString());
	}

	/**<strong>从ID生成器生成一个string类型主键</strong>
	 * @return string型主键ID
	 */
	public static String generateStringId(){
		Serializable id = IdGenerator.getNextVal("string").nextVal();
		return id.toString();
	}

}
