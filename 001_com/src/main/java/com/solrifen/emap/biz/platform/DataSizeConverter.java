/*
 * Parses size text: "300" gives Integer 300, "300,200" gives int[]{300, 200}, and null gives null;
 * a part that is not a number throws NumberFormatException.
 */
package com.solrifen.emap.biz.platform;

import self.micromagic.util.converter.ObjectConverter;

/**
 * 数据长度转换
 */
public class DataSizeConverter extends ObjectConverter {
	
	public DataSizeConverter() {
		super();
	}
	
	/**
	 * 按"width,height"的规则进行拆分，返回一个含有两个元素的数组.
	 * 没有逗号时返回单个整数.
	 */
	public Object convert(String value)  {
		if (value == null) {
			return null;
		}
		int index = value.indexOf(',');
		if (index == -1) {
			return Integer.parseInt(value);
		}
		int[] result = new int[2];
		result[0] = Integer.valueOf(value.substring(0, index)).intValue();
		// Only the first comma splits the text, so "1,2,3" fails when it tries to parse "2,3".
		result[1] = Integer.valueOf(value.substring(index + 1)).intValue();
		return result;
	}
}
