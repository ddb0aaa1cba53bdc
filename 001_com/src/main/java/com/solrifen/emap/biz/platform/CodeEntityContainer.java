/*
 * Wraps a dictionary's code map for lookup by code id. A null map is replaced by an empty one, so
 * lookups return null and the size is 0.
 */
package com.solrifen.emap.biz.platform;

import com.solrifen.emap.biz.dictionary.CodeEntity;

import java.util.Collections;
import java.util.Map;

import self.micromagic.eterna.model.AppData;

/**
 * 字典项的容器
 */
class CodeEntityContainer {

    public CodeEntityContainer(Map<String, CodeEntity> codes, AppData appData) {
        if (codes == null) {
            this.codes = Collections.emptyMap();
        } else {
            this.codes = codes;
        }
    }

    private final Map<String, CodeEntity> codes;

    public CodeEntity getCodeEntity(String id) {
        return this.codes.get(id);
    }

    /**
     * Returns the display value of the entry; code must not be null.
     */
    public Object getDicValue(CodeEntity code) {
        return code.getValue();
    }

    /**
     * 获取字典项的个数.
     */
    public int getSize() {
        return this.codes.size();
    }

}
