/*
 * Fixed, stateless IUser used when no user is bound. Every id, user id, name and role id is
 * "guest". It has no token or role object and is never admin, new or modified. Setters and role
 * changes are ignored.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.auth.IRole;
import com.solrifen.emap.auth.IUser;

/**
 * 表示访客用户的类，一般不需要权限的资源由这个用户进行访问
 */
class EmapGuest implements IUser {

    private static final String GUEST_ID = "guest";

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public String getId() {
        return GUEST_ID;
    }

    @Override
    public String getUserId() {
        return GUEST_ID;
    }

    @Override
    public String getUserName() {
        return GUEST_ID;
    }

    @Override
    public boolean isAdmin() {
        return false;
    }

    @Override
    public boolean isGuest() {
        // makeThreadEnv checks this flag and leaves CurrentThread untouched for such a user.
        return true;
    }

    @Override
    public void setItem(String key, String value) {
        // do nothing
    }

    @Override
    public <T> T getItem(String key) {
        // Always null, since setItem keeps nothing.
        return null;
    }

    @Override
    public String getRoleId() {
        return GUEST_ID;
    }

    @Override
    public IRole getRole() {
        return null;
    }

    @Override
    public void changeRole(String id) {
        // do nothing
    }

    @Override
    public void changeRole(String id, boolean check) {
        // do nothing
    }

    @Override
    public boolean isModified() {
        return false;
    }

}
