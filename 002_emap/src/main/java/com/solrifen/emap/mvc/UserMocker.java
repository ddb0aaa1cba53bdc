/*
 * Implements IUser with a fixed id, name and role id, and with no per-user items, token or role
 * changes. One shared instance, with id, name and role id all set to ADMIN_ID, acts as the system
 * admin. tryCreateAdmin stores it in the AppData user cache when no IUser is there, and
 * isAdminUser recognizes it by identity.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.auth.IRole;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.platform.ISysConst;

import self.micromagic.eterna.model.AppData;

class UserMocker
        implements IUser, ISysConst
{
    // 系统的管理用户
    private static IUser adminUser = new UserMocker();
    // 管理员模拟的用户id
    private static final String ADMIN_ID = "admin";
    // 用户id
    private final String userId;
    // 用户名
    private final String userName;
    // 角色id
    private final String roleId;
    // 角色信息
    private final IRole role;

    /**
     * Private; used only for the shared admin instance, which has no IRole.
     */
    private UserMocker()
    {
        this.userId = ADMIN_ID;
        this.userName = ADMIN_ID;
        this.roleId = ADMIN_ID;
        this.role = null;
    }

    public UserMocker(String userId, String userName, String roleId)
    {
        this.userId = userId;
        this.userName = userName;
        this.roleId = roleId;
        // The role is looked up once, at construction, and only when roleId is non-null.
        this.role = (roleId == null ? null : AuthTool.getRole(roleId));
    }

    static IUser tryCreateAdmin(AppData data)
    {
        // A null data argument falls back to the current AppData.
        AppData appData = data != null ? data : AppData.getCurrentData();
        Object user = appData.caches[AUTH_USER];
        // A cached IUser is returned as it is. Any other value, including null, is replaced by the
        // shared admin user.
        if (user instanceof IUser)
        {
            return (IUser) user;
        }
        appData.caches[AUTH_USER] = adminUser;
        return adminUser;
    }

    static boolean isAdminUser(IUser user)
    {
        // Identity check: a separately built UserMocker with the same ids does not count as the
        // admin user.
        return user == adminUser;
    }

    public boolean isNew()
    {
        return false;
    }

    public String getToken()
    {
        return null;
    }

    public String getId()
    {
        return this.userId;
    }

    public String getUserId()
    {
        return this.userId;
    }

    public String getUserName()
    {
        return this.userName;
    }

    @Override
    public boolean isAdmin()
    {
        return (this.userId == ADMIN_ID);
    }

    public boolean isGuest()
    {
        return false;
    }

    /**
     * Items are neither stored nor returned; getItem always gives null.
     */
    public void setItem(String key, String value)
    {
    }

    public <T> T getItem(String key)
    {
        return null;
    }

    public String getRoleId()
    {
        return this.roleId;
    }

    public IRole getRole()
    {
        return role;
    }

    @Override
    public void changeRole(String role)
    {
    }

    @Override
    public void changeRole(String role, boolean option)
    {
    }

    @Override
    public boolean isModified()
    {
        return false;
    }
}
