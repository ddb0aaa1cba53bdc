package com.solrifen.emap.auth;

import java.util.Set;

/**
 * 角色信息
 */
public interface IRole {

	/**
	 * 角色id.
	 */
	String getId();

	/**
	 * 角色名.
	 */
	String getName();

	/**
	 * 获取角色类型:
	 * <ol>
	 * <li>用户角色: 专门指定某个用户.</li>
	 * <li>数据角色: 使用自定义脚本标记一部分用户.</li>
	 * <li>功能角色: 功能角色, 由其他角色扩展或者标记所有用户.</li>
	 * <li>流程角色: 在功能角色的基础上, 保存了在某个进程中对应的功能角色,
	 * 例如:进程为A, 登陆后进入B页面中,功能角色就是B, 重定向到C页面后,
	 * 功能角色就是C了, 此时流程角色的功能角色也应该是B. </li>
	 * </ol>
	 */
	RoleType getType();

	/**
	 * 获取这个角色包含的用户.
	 *
	 * @return 如果不是功能角色, 直接返回null
	 */
	Set<String> getSubRoles();

	/**
	 * 给此角色添加一个包含的用户.
	 *
	 * @param subRoleId
	 *            被包含的用户id
	 * @throws UnsupportedOperationException
	 *             如果没有权限进行此操作
	 */
	void addSubRole(String subRoleId);

	/**
	 * 给此角色移除一个包含的用户.
	 *
	 * @param subRoleId
	 *            被移除的用户id
	 * @throws UnsupportedOperationException
	 *             如果没有权限进行此操作
	 */
	void deleteSubRole(String subRoleId);

	/**
	 * 获取角色的数据信息, 并保存到DataInfo中去.
	 *
	 * @param info
	 *            与原有的DataInfo合并
	 * @return 如果没有数据信息, 返回null(或原副本, 由实现者决定)
	 */
	DataInfo getDataInfo(DataInfo info);

}
