/*
 * Immutable record of a config string, key and value, set only in the constructor and read through
 * package-private final fields.
 */
package com.solrifen.emap.base.core;

/**
 * 配置属性信息项.
 *
 */
class PropertyInfo {

    final String config;
    final String key;
    final String value;

    public PropertyInfo(String config, String key, String value) {
        this.config = config;
        this.key = key;
        this.value = value;
    }

}
