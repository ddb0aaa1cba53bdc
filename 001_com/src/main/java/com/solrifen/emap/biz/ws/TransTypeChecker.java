/*
 * Decides whether a type name matches a comma-separated pattern list that is parsed once, at
 * construction. Each item is either "*" for all names, "prefix*", "*suffix" or an exact name.
 * doCheck tries the all flag, then the exact set, then the prefixes, then the suffixes, and stops
 * at the first hit. An empty or null config matches nothing.
 */
package com.solrifen.emap.biz.ws;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import self.micromagic.util.StringTool;

/**
 * 类型转换的检测器
 * 
 */
class TransTypeChecker {

	private static final char MATCH_FLAG = '*';

	private boolean all;

	private Set<String> nameSet;

	private List<String> beginList;

	private List<String> endList;

	public TransTypeChecker(String config) {
		if (!StringTool.isEmpty(config)) {
			String[] items = StringTool.separateString(config, ",", true);
			for (String one : items) {
				// A lone "*" makes every later item irrelevant, so parsing stops there.
				if (parseItem(one)) {
					break;
				}
			}
		}
	}

	public boolean doCheck(String name) {
		boolean result = all;
		if (!result && nameSet != null) {
			result = nameSet.contains(name);
		}
		if (!result && beginList != null) {
			for (String match : beginList) {
				if (name.startsWith(match)) {
					result = true;
					break;
				}
			}
		}
		if (!result && endList != null) {
			for (String match : endList) {
				if (name.endsWith(match)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private boolean parseItem(String item) {
		boolean result = false;
		if (!StringTool.isEmpty(item)) {
			// A single character other than "*" is taken as an exact name.
			if (item.length() == 1) {
				if (item.charAt(0) == MATCH_FLAG) {
					this.all = true;
					this.nameSet = null;
					this.beginList = null;
					this.endList = null;
					result = true;
				} else {
					this.addNameSet(item);
				}
			} else if (item.charAt(0) == MATCH_FLAG) {
				if (this.endList == null) {
					this.endList = new ArrayList<String>();
				}
				// Example: the item "*Bean" stores "Bean" in the suffix list.
				this.endList.add(item.substring(1));
			} else if (item.charAt(item.length() - 1) == MATCH_FLAG) {
				if (this.beginList == null) {
					this.beginList = new ArrayList<String>();
				}
				// Example: "java.util.*" stores "java.util." in the prefix list. An item such as
				// "*a*" never reaches here, because the branch above already stores it as the
				// suffix "a*".
				this.beginList.add(item.substring(0, item.length() - 1));
			} else {
				this.addNameSet(item);
			}
		}
		return result;
	}

	private void addNameSet(String name) {
		if (this.nameSet == null) {
			this.nameSet = new HashSet<String>();
		}
		this.nameSet.add(name);
	}

}
