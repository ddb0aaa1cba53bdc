/*
 * Describes one function permission, identified either by appName plus pageId (carrying a set of
 * actionR codes) or by appName plus path (carrying expression and login flags). Equality and
 * hashing use appName and whichever of pageId or path is set, so instances can serve as HashSet
 * members or map keys; the hash is computed once and cached. Parameter maps and extra actionR
 * codes can be added after construction.
 */
package com.solrifen.emap.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import self.micromagic.util.StringTool;

/**
 * 功能权限的信息.
 *
 */
public class FunctionInfo {

	/**
	 * 功能代码所属的appName.
	 */
	private final String appName;

	/**
	 * 功能代码的pageId.
	 * <p>pageId与path只能有一个为null, 且pageId与path都不能为无效的值.
	 */
	private final String pageId;

	/**
	 * Null for path-based instances; otherwise the codes parsed from the comma-separated
	 * constructor argument.
	 */
	private Set<String> actionR;

	/**
	 * 功能代码的路径.
	 * <p>pageId与path只能有一个为null, 且pageId与path都不能为无效的值.
	 */
	private final String path;

	/**
	 * 是否为表达式类型的功能代码.
	 */
	private final boolean expr;

	/**
	 * 访问资源是否需要登录.
	 */
	private final boolean needLogin;

	/**
	 * Created lazily by addParams and null until the first call.
	 */
	private List<Map<String, String>> paramsList;

	/**
	 * Zero means the hash has not been computed yet.
	 */
	private int hashCode;

	/**
	 * 注意, 此创建方式一定要全部传非空的值, 不然可能会在初始化时出现难以预料的错误.
	 */
	public FunctionInfo(String appName, String pageId, String actionR) {
		// Interned so that equals can compare appName by identity.
		this.appName = appName.intern();
		this.pageId = pageId;
		// For example, "add,edit" becomes {"add", "edit"}, while an empty string gives an
		// immutable empty set.
		this.actionR = str2Set(actionR);
		this.path = null;
		this.expr = false;
		this.needLogin = true;
	}

	/**
	 * 注意, 此创建方式一定要全部传非空的值, 不然可能会在初始化时出现难以预料的错误.
	 */
	public FunctionInfo(String appName, String path, boolean isExpr,boolean isNeedLogin) {
		this.appName = appName.intern();
		this.path = path;
		this.expr = isExpr;
		this.needLogin = isNeedLogin;
		this.pageId = null;
		this.actionR = null;
	}

	public int hashCode() {
		if (this.hashCode != 0) {
			return this.hashCode;
		}
		// Uses the same field that equals compares, so equal instances get equal hashes.
		if (this.pageId != null) {
			this.hashCode = this.appName.hashCode() ^ this.pageId.hashCode();
		} else {
			this.hashCode = this.appName.hashCode() ^ this.path.hashCode();
		}
		return this.hashCode;
	}

	public boolean equals(Object obj) {
		if (obj instanceof FunctionInfo) {
			FunctionInfo other = (FunctionInfo) obj;
			if (this.appName != other.appName) {
				return false;
			}
			if (this.pageId != null) {
				return this.pageId.equals(other.pageId);
			} else {
				return this.path.equals(other.path);
			}
		}
		return false;
	}

	public String getAppName() {
		return this.appName;
	}

	public String getPageId() {
		return this.pageId;
	}

	/**
	 * 前端根据actionR做按钮权限
	 */
	public void addActionR (Set<String> actionR) {
		// Path-based instances (actionR null) ignore the call. An empty set is replaced rather
		// than added to, because it may be the immutable set from str2Set; the caller's set is
		// then held, and later calls add into it.
		if (this.actionR != null) {
			if (this.actionR.isEmpty()) {
				this.actionR = actionR;
			} else {
				this.actionR.addAll(actionR);
			}
		}
	}
	public Set<String> getActionR () {
		return this.actionR;
	}

	public String getPath() {
		return this.path;
	}

	public boolean isExpr() {
		return expr;
	}

	public boolean isNeedLogin() {
		return this.needLogin;
	}

	public void addParams(Map<String, String> params) {
		if (this.paramsList == null) {
			this.paramsList = new ArrayList<Map<String, String>>(3);
		}
		// A null map is stored at most once, while non-null maps are appended even if an equal one
		// is already present.
		if (params == null && this.paramsList.contains(null)) {
			return;
		}
		this.paramsList.add(params);
	}

	public List<Map<String, String>> getParamsList() {
		return this.paramsList;
	}

	/**
	 * 前端根据actionR做按钮权限
	 */
	private static Set<String> str2Set(String str) {
		if (StringTool.isEmpty(str)) {
			return Collections.emptySet();
		}

		String[] items = StringTool.separateString(str, ",", true);
		return new HashSet<String>(Arrays.asList(items));
	}


}
