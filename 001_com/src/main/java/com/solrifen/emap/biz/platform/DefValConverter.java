/*
 * Returns default-value text as it is, unless it starts with "env:". In that case it returns a
 * DataHandler on the "env" source configured with the rest, so "env:userId" is configured with
 * "userId"; DefaultValueBuilder resolves such handlers.
 */
package com.solrifen.emap.biz.platform;

import self.micromagic.eterna.model.DataHandler;
import self.micromagic.util.converter.ObjectConverter;

/**
 * 默认值的参数的转换
 */
public class DefValConverter extends ObjectConverter {
	private static final String ENV_PREFIX = "env:";

	/**
	 * 判断是否有动态数据，若有则转换为DataHandler。
	 */
	public Object convert(String value) {
		if (value == null) {
			return null;
		}
		if (value.startsWith(ENV_PREFIX)) {
			DataHandler h = new DataHandler("env", false, true);
			h.setConfig(value.substring(ENV_PREFIX.length()));
			return h;
		}
		return value;
	}
}
