package com.solrifen.emap.auth;

import java.util.List;
import java.util.Set;

import self.micromagic.eterna.model.AppData;

/**
 * 功能权限的角色信息
 */
public interface IComplexFuncRole extends IFunctionRole {

	/**
	 * 是否需要支持复合判断
	 */
	boolean isComplexCheck();

	/**
	 * 根据每组角色执行相关的权限检查
	 *
	 * @param appData
	 *            app的数据
	 * @param users
	 *            只包含角色的所有的用户列表
	 * @return 对指定页面拥有的权限级别
	 */
	PermissionLevel doComplexCheck(AppData appData, List<Set<String>> users);

}
