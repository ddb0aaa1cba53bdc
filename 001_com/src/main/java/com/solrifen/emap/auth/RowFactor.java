/*
 * Holds one named row filter: a script condition and whether it applies to queries, updates or
 * both. The constructor normalises the script: an empty or blank script, or one that is only 1 = 1
 * inside balanced parentheses, becomes the empty string. A script containing an AND or OR operator
 * is wrapped in parentheses so it can be joined with other conditions, and anything else is kept
 * trimmed.
 */
package com.solrifen.emap.auth;

import self.micromagic.eterna.dao.impl.ScriptParser;
import self.micromagic.util.StringTool;

/**
 * 行过滤因子.
 *
 */
public class RowFactor {
	
	public static final int TYPE_QUERY = 0;
	public static final int TYPE_UPDATE = 1;
	public static final int TYPE_ALL = 255;
	public static final int USED_TYPE_COUNT = 2;
	
	private final String name;
	private final String script;
	private final int type;
	
	public RowFactor(String name, String script, String type) {
		this.name = name;
		this.script = checkScript(script);
		// The match is case-insensitive; any other value, including null, gives TYPE_ALL.
		if ("QUERY".equalsIgnoreCase(type)) {
			this.type = TYPE_QUERY;
		} else if ("UPDATE".equalsIgnoreCase(type)) {
			this.type = TYPE_UPDATE;
		} else {
			this.type = TYPE_ALL;
		}
	}
	

	private static String checkScript(String script) {
		if (StringTool.isEmpty(script)) {
			return "";
		}
		script = script.trim();
		if (script.length() == 0) {
			return "";
		}
		ScriptParser parser = new ScriptParser();
		ScriptParser.Element[] elements = parser.parseScript(script, 1);
		int leftCount = 0;
		boolean oneOpt = true;
		// leftCount counts the "(" elements seen so far, and scanning stops at the first AND or
		// OR.
		for (int i = 0; i < elements.length; i++) {
			int type = elements[i].getType();
			String text = elements[i].getText();
			if (type == 1 && "(".equals(text)) {
				leftCount++;
			} else if (type == 31) {
				if ("OR".equalsIgnoreCase(text) || "AND".equalsIgnoreCase(text)) {
					oneOpt = false;
					break;
				}
			} else if (i == elements.length - 3 - leftCount) {
				// 形如 1 = 1 的条件不做过滤
				if (checkOpt1v1(elements, text, i, leftCount)) {
					return "";
				}
			}
		}
		if (oneOpt) {
			return script;
		} else {
			// For example, "a = 1 or b = 2" becomes "(a = 1 or b = 2)".
			return "(".concat(script).concat(")");
		}
	}
	
	/**
	 * Trace for "(1 = 1)": the elements are "(", "1", "=", "1", ")", so the length is 5. After the
	 * "(" leftCount is 1, so the check runs at i = 5 - 3 - 1 = 1. The text there is "1", followed
	 * by "=" and "1", and the last leftCount elements hold one ")", so the script becomes "".
	 */
	private static boolean checkOpt1v1(ScriptParser.Element[] elements, String text, int index, int leftCount) {
		int rightCount = 0;
		for (int j = elements.length - leftCount; j < elements.length; j++) {
			if (elements[j].getType() == 1 &&
					")".equals(elements[j].getText())) {
				rightCount++;
			}
		}
		return "1".equals(text) &&
				"=".equals(elements[index + 1].getText()) &&
				"1".equals(elements[index + 2].getText()) &&
				rightCount == leftCount;
	}
	
	public String getName() {
		return name;
	}
	
	public String getScript() {
		return script;
	}
	
	public int getType() {
		return type;
	}
	
	public String getTypeName() {
		if (type == TYPE_ALL) {
			return "all";
		} else if (type == TYPE_QUERY) {
			return "query";
		} else if (type == TYPE_UPDATE) {
			return "update";
		}
		return "error";
	}

}
