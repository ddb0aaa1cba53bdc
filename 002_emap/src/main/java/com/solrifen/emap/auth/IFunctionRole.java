package com.solrifen.emap.auth;

import java.util.Set;

/**
 * 功能权限的角色信息
 */
public interface IFunctionRole {

	/**
	 * 页面的路径
	 */
	String getURI();

	/**
	 * 允许访问此功能的最低权限级别
	 */
	PermissionLevel getPermissionLevel();

	/**
	 * 指定可以访问此功能的角色id
	 */
	Set<String> getRoles();

}
