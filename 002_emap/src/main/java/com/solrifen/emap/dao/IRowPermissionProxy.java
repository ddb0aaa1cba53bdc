package com.solrifen.emap.dao;

import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.pedestal.app.IEmapApp;

/**
 * 行权限接口类
 */
public interface IRowPermissionProxy {
    /**
     *
     * @param appName 应用名称
     * @param app 应用对象
     * @param info 业务对象
     * @param type 接口策略
     * @param param 查询参数
     * @param user 用户信息
     * @return 行权限的子脚本
     */
    public SubScript makeRowPermissionSub(String appName, IEmapApp app, DataInfo info, int type, DaoParam param, IUser user);
}
