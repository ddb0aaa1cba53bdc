package com.solrifen.emap.auth;

/**
 * 用户信息
 */
public interface IUser {

	/**
	 * Interface field, implicitly public static final, so it is referenced as
	 * IUser.APP_ROLE_PREFIX.
	 */
	String APP_ROLE_PREFIX = "#e.AR/";

	/**
	 * 是否是新创建的用户.
	 */
	boolean isNew();

	/**
	 * 获取该用户的令牌.
	 */
	String getToken();

	/**
	 * 获取该用户的id标识
	 */
	String getId();

	/**
	 * 用户编号(学号/教工号).
	 */
	String getUserId();

	/**
	 * 获取用户的名称
	 */
	String getUserName();

	/**
	 * 是否是管理员身份
	 */
	boolean isAdmin();

	/**
	 * 是否为游客身份
	 */
	boolean isGuest();

	/**
	 * 设置项目的用户项
	 * @param item 	用户项
	 * @param value 用户项值
	 */
	void setItem(String item, String value);

	/**
	 * 获取项目的用户项
	 * @param item 	用户项
	 */
	<T> T getItem(String item);
	/**
	 * 获取当前用户的角色
	 * @return 返回角色id
	 */
	String getRoleId();
	/**
	 * 获取当前用户的角色
	 */
	IRole getRole();

	/**
	 * 改变当前用户的使用的角色.
	 * 如果当前用户已拥有此角色则不变, 否则检查是否有权切换,
	 * 有权则切换, 无权则不变.
	 */
	void changeRole(String roleId);

	/**
	 * 改变当前用户的使用的角色.
	 *
	 * @param force
	 * 		true表示强制替换, false表示检查后替换
	 */
	void changeRole(String roleId, boolean force);

	/**
	 * 原有的用户属性是否被修改.
	 */
	boolean isModified();

}
