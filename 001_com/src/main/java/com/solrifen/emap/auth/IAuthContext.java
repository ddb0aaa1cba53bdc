package com.solrifen.emap.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import self.micromagic.eterna.model.AppData;

/**
 * 用户登录验证的context.
 *
 */
public interface IAuthContext {

	/**
	 * 权限context在beansXML中的名字.
	 */
	String AUTH_CONTEXT_BEAN_ID = "authContext";

	/**
	 * The trailing dot in both prefixes separates the prefix from the role or app flag that
	 * follows it.
	 */
	String SPECIAL_ROLE_PREFIX = "emap.special.role.";//emap定义的特殊角色前缀，区别于emap_auth表中普通角色
	String OTHER_APP_PREFIX = "appFlag.";//预留的其他app的特殊角色前缀，appFlag为唯一标识
	/**
	 * The same text as OTHER_APP_PREFIX without its trailing dot; change both together.
	 */
	String OTHER_APP_FLAG = "appFlag";

	/**
	 * 判断当前用户是否管理员.
	 *
	 * @param appData  当前app的应用上下文
	 */
	boolean isAdmin(AppData appData);

	/**
	 * 获取当前登录的用户.
	 *
	 * @param needException 最终获得的user是否允许为null
	 * @param appData       当前app的应用上下文
	 * @throws RuntimeException 如果未登录, 或者登录过期, 且配置为必须抛出异常
	 */
	IUser currentUser(boolean needException, AppData appData);

	/**
	 * 获取指定用户的数据权限信息.
	 *
	 * @param user  用户
	 * @return 用户的数据权限信息
	 */
	DataInfo getDataInfo(DataInfo refDataInfo, IUser user);

	/**
	 * 获取当前角色.
   *
	 * @param name 配置角色的的名称
	 */
	IRole getRole(String name);

	/**
	 * 判断当前用户是否有指定的权限.
	 *
	 * @param permId 权限的编号
	 * @param appData  当前app的应用上下文
	 */
	boolean hasPermission(String permId, AppData appData);

	/**
	 * Declares no exceptions, unlike the servlet methods below.
	 */
	void updateUser(IUser user);

	/**
	 * 跳转到登录页面的方法
	 */
	void gotoLoginPage(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	/**
	 * 退出登录.
	 * @return 是否退出成功
	 * @throws IOException 
	 * @throws ServletException 
	 */
	boolean logout(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	/**
	 * 从校园中心获取用户角色
	 */
  String getRoleFromCampusphere(IUser user, HttpServletRequest req);

}
