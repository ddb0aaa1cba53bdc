/*
 * Parses a condition script containing ${name} placeholders into text parts and one data handler
 * per placeholder, replacing each placeholder with a '?' in the stored script. fillParams then
 * either collects the placeholder names into a parameter list or resolves their current values
 * from the thread's AppData. Collection and array values are expanded into several '?' marks. When
 * placeholders exist, the part list holds one more entry than the handler list, so part i precedes
 * placeholder i and the last part ends the script.
 */
package com.solrifen.emap.dao;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import self.micromagic.cg.ClassGenerator;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.DataHandler;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

/**
 * 动态条件的脚本.
 */
class ConditionData {

	/**
	 * 参数的前缀。
	 */
	private static final String PARAM_PREFIX = "${";
	/**
	 * 参数的后缀。
	 */
	private static final String PARAM_SUFFIX = "}";
	/**
	 * 空的参数数组。
	 */
	private static final DataHandler[] EMPTY_DATA_ARRAY = new DataHandler[0];

	/**
	 * 参数数组。
	 */
	private DataHandler[] datas;
	/**
	 * 脚本的每一个部分。
	 */
	private String[] scriptParts;
	/**
	 * 动态条件的脚本。
	 */
	private String script;

	/**
	 * 根据给定的字符串生成ConditionData的对象实例。
	 *
	 * @param text  字符串的内容
	 */
	public ConditionData(String text) {
		this.init(text);
	}
	/**
	 * 获取条件的脚本内容。
	 * @return String  脚本。
	 */
	public String getScript() {
		return this.script;
	}
	/**
	 * 根据所给的数据，生成相应的条件语句。
	 *
	 * @param params    存放所有的参数
	 * @param toValue   是否需要转为真正的值
	 * @return String   动态的条件语句
	 */
	public String fillParams(List<Object> params, boolean toValue) {
		// An empty text leaves datas null and a text without placeholders leaves it empty, so both
		// return the script as is and add nothing to params.
		if (params == null || this.datas == null || this.datas.length == 0) {
			return this.script;
		}
		if (toValue) {
			return this.fillParams0(params);
		} else {
			// Without value resolution, the placeholder names kept as each handler's config are
			// added in script order.
			for (DataHandler h : this.datas) {
				params.add(h.getConfig());
			}
			return this.script;
		}
	}
	/**
	 * 根据所给的数据，生成相应的条件语句。
	 */
	private String fillParams0(List<Object> params) {
		final AppData appData = AppData.getCurrentData();
		// The buffer is created only when a value expands to a list; if none does, the precomputed
		// script is returned unchanged. Example: for 'a = ${x} and b in (${y})' with x = 5 and y =
		// [1, 2], params receives 5, 1, 2 and the result is 'a = ? and b in (?, ?)'.
		StringAppender sBuf = null;
		for (int i = 0; i < this.datas.length; i++) {
			Object value = this.datas[i].getData(appData, false);
			String tmp = this.checkArray(value, params);
			if (tmp == null) {
				params.add(value);
				if (sBuf != null) {
					sBuf.append(this.scriptParts[i]).append('?');
				}
			} else {
				if (sBuf == null) {
					sBuf = StringTool.createStringAppender(this.script.length() + 32);
					// Parts and single marks passed over before the first expansion are written
					// out now so the rebuilt script keeps them.
					for (int j = 0; j < i; j++) {
						sBuf.append(this.scriptParts[j]).append('?');
					}
				}
				sBuf.append(this.scriptParts[i]).append(tmp);
			}
		}
		if (sBuf != null) {
			// The trailing part after the last placeholder closes the rebuilt script.
			sBuf.append(this.scriptParts[this.scriptParts.length - 1]);
			return sBuf.toString();
		} else {
			return this.script;
		}
	}
	/**
	 * 判断value是否为数组对象。
	 * 如果是数组，则将数组的每一个元素整理到params，并返回组合的字符串。
	 *
	 * @param value   要整理的数据
	 * @param params  存放所有参数的集合
	 */
	private String checkArray(Object value, List<Object> params) {
		// A null value counts as a single parameter. An empty collection or array returns an empty
		// string and adds nothing to params.
		if (value != null) {
			if (value instanceof Collection) {
				final StringAppender buf = StringTool.createStringAppender();
				final Collection<?> arr = (Collection) value;
				boolean first = true;
				for (Object tmp : arr) {
					if (first) {
						first = false;
					} else {
						buf.append(", ");
					}
					buf.append('?');
					params.add(tmp);
				}
				return buf.toString();
			}
			final Class<?> c = value.getClass();
			if (ClassGenerator.isArray(c)) {
				final StringAppender buf = StringTool.createStringAppender();
				// JVM names of object arrays end with ';' (as in '[Ljava.lang.String;'), so these
				// can be cast to Object[]. Primitive arrays such as int[] go through
				// java.lang.reflect.Array instead.
				if (c.getName().endsWith(";")) {
					final Object[] arr = (Object[]) value;
					for (int i = 0; i < arr.length; i++) {
						if (i > 0) {
							buf.append(", ");
						}
						buf.append('?');
						params.add(arr[i]);
					}
				} else {
					int count = Array.getLength(value);
					for (int i = 0; i < count; i++) {
						if (i > 0) {
							buf.append(", ");
						}
						buf.append('?');
						params.add(Array.get(value, i));
					}
				}
				return buf.toString();
			}
		}
		return null;
	}

	private void init(String text) {
		if (StringTool.isEmpty(text)) {
			this.script = "";
		} else {
			int startIndex = text.indexOf(PARAM_PREFIX);
			if (startIndex == -1) {
				this.script = text;
				this.datas = EMPTY_DATA_ARRAY;
			} else {
				String tempStr = text;
				final StringAppender result = StringTool.createStringAppender(text.length() + 32);
				int prefixLength = PARAM_PREFIX.length();
				List<String> textParts = new ArrayList<String>();
				List<DataHandler> dataList = new ArrayList<DataHandler>();
				// Each pass stores the text before the next '${', reads the name up to the
				// following '}', and continues on the rest. For 'x=${a} and y=${b}' the parts are
				// 'x=', ' and y=' and '', and the script is 'x=? and y=?'.
				while (startIndex != -1) {
					String tmpCell = tempStr.substring(0, startIndex);
					result.append(tmpCell);
					textParts.add(tmpCell);
					int endIndex = tempStr.indexOf(PARAM_SUFFIX, startIndex + prefixLength);
					if (endIndex != -1) {
						String dName = tempStr.substring(startIndex + prefixLength, endIndex);
						DataHandler h = new DataHandler("env_script", false, true);
						h.setConfig(dName);
						dataList.add(h);
						tempStr = tempStr.substring(endIndex + PARAM_SUFFIX.length());
						startIndex = tempStr.indexOf(PARAM_PREFIX);
						result.append('?');
					} else {
						// A '${' without a closing '}' is kept as literal text in the final part,
						// and parsing stops there.
						tempStr = tempStr.substring(startIndex);
						startIndex = -1;
					}
				}
				result.append(tempStr);
				textParts.add(tempStr);
				this.script = result.toString();
				this.scriptParts = textParts.toArray(new String[textParts.size()]);
				this.datas = dataList.toArray(new DataHandler[dataList.size()]);
				// fillParams0 indexes parts by placeholder and appends the last part, so it relies
				// on this count holding.
				if (this.datas.length + 1 != this.scriptParts.length) {
					throw new EternaException("Error script part count [" + this.scriptParts.length + "].");
				}
			}
		}
	}

}
