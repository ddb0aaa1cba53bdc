/*
 * Static facade for permission checks, delegating every call to one IAuthContext installed through
 * setAuthContext. Each method reads the field into a local once, so the null check and the
 * delegated call see the same context even if setAuthContext runs between them. With no context
 * installed, each method falls back on its own: hasPermission allows everything, currentUser reads
 * the user cached in AppData, isAdmin asks that user, and getDataInfo(info) returns null while
 * getDataInfo(info, user) returns a factor-free copy. Other lookups return null or false, and the
 * login, logout and update calls do nothing.
 */
package com.solrifen.emap.auth;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.biz.logger.Monitor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import self.micromagic.eterna.model.AppData;

/**
 * 权限工具类, 提供一些便捷的方法.
 *
 */
public class AuthTool {


	/**
	 * A null value means permission control is off; isValid reports exactly this, and every method
	 * below branches on it.
	 */
	private static IAuthContext authContext;

	private AuthTool() {
	}

	/**
	 * 判断当前权限控制功能是否可用.
	 */
	public static boolean isValid() {
		return authContext != null;
	}

	/**
	 * 判断当前用户是否为管理员.
	 */
	public static boolean isAdmin() {
		return isAdmin(AppData.getCurrentData());
	}

	/**
	 * 判断指定用户是否为管理员.
	 */
	public static boolean isAdmin(AppData appData) {
		// Copy to a local so a concurrent setAuthContext(null) cannot slip in between the check
		// and the call.
		IAuthContext tmp = authContext;
		if (tmp != null) {
			return tmp.isAdmin(appData);
		}
		// Without a context, admin status comes from the user cached in appData; no cached user
		// counts as not admin.
		IUser user = currentUser(false, appData);
		return user == null ? false : user.isAdmin();
	}

	/**
	 * 获取当前用户.
	 *
	 * @return 如果获取不到用户返回null
	 */
	public static IUser currentUser() {
		return currentUser(false, AppData.getCurrentData());
	}

	/**
	 * 获取当前用户.
	 *
	 * @param createGuest
	 *            是否创建一个游客
	 * @return 如果获取不到用户, 则createGuest为true返回游客, 否则返回null
	 */
	public static IUser currentUser(boolean createGuest) {
		return currentUser(createGuest, AppData.getCurrentData());
	}

	/**
	 * 获取指定用户.
	 *
	 * @param createGuest
	 *            是否创建一个游客
	 * @return 如果获取不到用户, 则createGuest为true返回游客, 否则返回null
	 */
	public static IUser currentUser(boolean createGuest, AppData appData) {
		IAuthContext tmp = authContext;
		if (tmp != null) {
			return tmp.currentUser(createGuest, appData);
		}
		// 没有权限上下文时, 从AppData的第一个缓存位置读取用户
		Object user = appData.caches[ISysConst.AUTH_USER];
		// createGuest is not consulted here, so this path never creates a guest. A cache slot
		// holding anything other than an IUser yields null.
		if (user instanceof IUser) {
			return (IUser) user;
		}
		return null;
	}

	/**
	 * 获取当前用户的id(唯一标识符)
	 * @return 如果获取不到用户, 返回null
	 */
	public static String currentUserId() {
		// Uses the current thread's AppData and never creates a guest, so an anonymous request
		// gives null.
		IUser user = currentUser();
		return user == null ? null : user.getUserId();
	}

	/**
	 * 从CampusPhere获取角色id
	 *
	 * @return 如果获取不到角色返回null
	 */
	public static String getRoleFromCampusphere(IUser user, HttpServletRequest request) {
		IAuthContext tmp = authContext;
		return tmp == null ? null : tmp.getRoleFromCampusphere(user, request);
	}

	/**
	 * Every call logs an error and records a wrong-use entry with Monitor. The request argument is
	 * ignored, and the check runs against the current AppData.
	 */
	@Deprecated
	public static boolean hasPermission(String uri, HttpServletRequest req) {
		EmapTool.getLog().error("Please change to [hasPermission(String, AppData)].");
		Monitor.addWrongUse("AuthTool.hasPermission(Request)", false);
		return hasPermission(uri, AppData.getCurrentData());
	}

	/**
	 * 判断某个页面是否有权限访问.
	 *
	 * @param path
	 *            对应这个页面的路径
	 * @param appData
	 *            app的数据
	 * @return 如果有权限访问返回true, 否则返回false
	 */
	public static boolean hasPermission(String path, AppData appData) {
		IAuthContext tmp = authContext;
		// With no context installed, every path is reported as accessible.
		return tmp == null ? true : tmp.hasPermission(path, appData);
	}

	/**
	 * 获取当前用户的数据权限.
	 *
	 * @param info
	 *            原数据权限
	 * @return 如果权限控制功能不可用, 则返回null
	 */
	public static DataInfo getDataInfo(DataInfo info) {
		IAuthContext tmp = authContext;
		if (tmp != null) {
			// The user is resolved from the current AppData without creating a guest, so it may be
			// null when passed to the context.
			IUser user = tmp.currentUser(false, AppData.getCurrentData());
			return tmp.getDataInfo(info, user);
		}
		return null;
	}

	/**
	 * 获取指定用户的数据权限.
	 *
	 * @param info
	 *            原数据权限
	 * @return 如果权限控制功能不可用, 则返回原数据权限的副本(不含权限因子)
	 */
	public static DataInfo getDataInfo(DataInfo info, IUser user) {
		IAuthContext tmp = authContext;
		// The copy constructor keeps the model identity but sets the factors and columns to null,
		// so getRowScript on the result returns null.
		return tmp == null ? new DataInfo(info) : tmp.getDataInfo(info, user);
	}

	/**
	 * 根据角色的id获取他的详细信息.
	 *
	 * @param roleId
	 *            这个角色的id
	 * @return 如果找不到指定角色, 返回null
	 */
	public static IRole getRole(String roleId) {
		IAuthContext tmp = authContext;
		return tmp == null ? null : tmp.getRole(roleId);
	}

	/**
	 * 跳转到登录页面
	 */
	public static void gotoLoginPage(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		IAuthContext tmp = authContext;
		if (tmp != null) {
			tmp.gotoLoginPage(req, resp);
		}
	}

	/**
	 * 用户登出
	 */
	public static boolean logout(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		IAuthContext tmp = authContext;
		if (tmp != null) {
			return tmp.logout(req, resp);
		}
		// Reports false when there is no context, so callers cannot tell this case from a logout
		// the context refused.
		return false;
	}

	/**
	 * Does nothing when permission control is off.
	 */
	public static void updateUser(IUser user) {
		IAuthContext tmp = authContext;
		if (tmp != null) {
			tmp.updateUser(user);
		}
	}

	/**
	 * 设置权限控制用的上下文.
	 */
	public static void setAuthContext(IAuthContext context) {
		// Passing null turns permission control off for all later calls.
		authContext = context;
	}

}
