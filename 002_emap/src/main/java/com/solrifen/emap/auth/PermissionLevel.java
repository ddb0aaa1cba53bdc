/*
 * Three access levels for a page: guest access, login required, and a function-role grant
 * required. createPermisionLevel maps configuration values to a level through a fixed lookup
 * table. The table accepts the Integer codes 0–2, the same codes as strings, and the camel-case
 * names "none", "needLogin" and "needPermission". Any other key, including the enum constant names
 * or a Long, returns null.
 */
package com.solrifen.emap.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限级别
 */
public enum PermissionLevel {
    /**
     * 0:不需要登录作为游客就可以直接访问授权的功能
     */
    NONE(0), 
    /**
     * 1:需要合法登录,但不需要功能角色的权限
     */
    NEED_LOGIN(1), 
    /**
     * 2:需要登录,且需要functionRole授权的功能角色.
     */
    NEED_PERMISSION(2);

    private final int value;

    /**
     * Keys are boxed Integers and Strings, so lookups match only Integer or String values; 1L or
     * "NEED_LOGIN" returns null.
     */
    private static Map<Object, PermissionLevel> levelIndex = new HashMap<Object, PermissionLevel>();

    static {
        levelIndex.put(0, NONE);
        levelIndex.put(1, NEED_LOGIN);
        levelIndex.put(2, NEED_PERMISSION);

        levelIndex.put("0", NONE);
        levelIndex.put("1", NEED_LOGIN);
        levelIndex.put("2", NEED_PERMISSION);

        levelIndex.put("none", NONE);
        levelIndex.put("needLogin", NEED_LOGIN);
        levelIndex.put("needPermission", NEED_PERMISSION);
    }

    private PermissionLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Example: 2, "2" and "needPermission" all return NEED_PERMISSION. An unknown value or null
     * returns null rather than throwing.
     */
    public static PermissionLevel createPermisionLevel(Object value) {
        return levelIndex.get(value);
    }

}
