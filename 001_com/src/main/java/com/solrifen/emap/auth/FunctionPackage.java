/*
 * Holds a function permission package: an id plus a set of FunctionInfo entries; a null set is
 * replaced by an empty HashSet, so getFunctionInfos never returns null.
 */
package com.solrifen.emap.auth;

import java.util.HashSet;
import java.util.Set;

/**
 * 功能权限包信息.
 *
 */
public class FunctionPackage {

	/**
	 * 功能权限包的id.
	 */
	private final String id;

	/**
	 * 权限包中附带的所有功能权限.
	 */
	private final Set<FunctionInfo> funcs;

	public FunctionPackage(String id, Set<FunctionInfo> funcs) {
		this.id = id;
		this.funcs = funcs == null ? new HashSet<FunctionInfo>() : funcs;
	}

	public String getId() {
		return this.id;
	}

	public Set<FunctionInfo> getFunctionInfos() {
		return this.funcs;
	}

}
