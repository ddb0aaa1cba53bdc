package com.solrifen.emap.auth;

import com.solrifen.emap.model2.IEmapPage;

/**
 * 功能权限的角色信息创建器
 */
public interface IFunctionRoleCreater {

	/**
	 * 根据一个页面模型中的权限设置信息创建一个权限信息类
	 *
	 * @param page
	 *            带权限配置的页面模型(用于生成最终的权限信息)
	 * @param parentRole
	 *            这个页面模型parent的权限信息
	 */
	IFunctionRole create(IEmapPage page, IFunctionRole parentRole);

}
