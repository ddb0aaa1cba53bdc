package com.solrifen.emap.auth;

import com.solrifen.emap.pedestal.app.IEmapApp;

/**
 * 用于获取默认角色的处理器.
 *
 */
public interface IDefaultRoleHandler {

	/**
	 * 获取默认的角色id.
	 *
	 * @param app
	 *            对应的app
	 * @param user
	 *            对应的用户
	 * @return 如果返回null, 则保持原来的角色id
	 */
	public String getDefaultRole(IEmapApp app, IUser user);

}
