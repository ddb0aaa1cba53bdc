/*
 * Produces random UUIDs as 32 lowercase hex digits, without hyphens.
 */
package com.solrifen.emap.base.util.id;

import java.io.Serializable;
import java.util.UUID;

/**
 * 字符串类型的ID生成器, 生成32位(不带"-")的随机UUID.
 */
public class UuidString implements Id {

	@Override
	public Serializable nextVal() {
		UUID id = UUID.randomUUID();
		return digits(id.getMostSignificantBits()) + digits(id.getLeastSignificantBits());
	}

	/**
	 * Left-pads each half to 16 digits so it has a fixed width. For example, 0xabc becomes
	 * thirteen zeros followed by "abc".
	 */
	private static String digits(long bits) {
		String hex = Long.toHexString(bits);
		StringBuilder buf = new StringBuilder(16);
		for (int i = hex.length(); i < 16; i++) {
			buf.append('0');
		}
		return buf.append(hex).toString();
	}

}
