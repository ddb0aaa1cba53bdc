/*
 * Returns fixed values, the string "sample" and 0, and logs a warning on each call.
 */
package com.solrifen.emap.util.base;

import com.solrifen.emap.base.core.EmapTool;

import org.slf4j.Logger;

/**
 * 样例.
 *
 **/
public class Sample {

    /**
     * Logger created through EmapTool; used only for the per-call warnings.
     */
    private static final Logger LOG = EmapTool.createSlf4jLogger();

    /**
     * 获取样例。
     *
     * @return 样例。
     */
    public String getString() {
        LOG.warn("Do get string");
        return "sample";
    }

    /**
     * 获取数字。
     *
     * @return 0。
     */
    public int getNumber() {
        LOG.warn("Do get number");
        return 0;
    }

}
