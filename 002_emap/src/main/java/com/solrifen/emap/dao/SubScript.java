/*
 * Holds one SQL fragment together with the PreparerManager that binds its placeholders. Values
 * given as a list become preparers in list order, each with a 1-based relative index and a
 * preparer type chosen from the value's Java class. A null script is stored as an empty string,
 * and an empty script never carries a manager.
 */
package com.solrifen.emap.dao;

import com.solrifen.emap.base.platform.PlatformEnv;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import self.micromagic.eterna.dao.preparer.CreaterManager;
import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.dao.preparer.PreparerManager;
import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.StringTool;

/**
 * 一个查询的子脚本.
 *
 */
public class SubScript {
    private final String script;
    private final PreparerManager manager;

    /**
     * 根据脚本和参数列表构造子脚本.
     * @param script 子脚本
     * @param params 脚本的参数值列表
     */
    public SubScript(String script, List<?> params) {
        this.script = (script == null ? "" : script);
        int count = 0;
        // Values are used only when the script has text; an empty list, or any list with an empty
        // script, leaves the manager null. Example: the list ["x", 5] yields a String preparer at
        // relative index 1 and an Integer preparer at index 2.
        if (params != null
                && !StringTool.isEmpty(script)) {
            count = params.size();
        }
        PreparerManager tmpPm = null;
        if (count > 0) {
            tmpPm = new PreparerManager(count);
            Iterator<?> itr = params.iterator();
            EternaFactory f = PlatformEnv.getGlobalEternaFactory();
            for (int i = 1; i <= count; i++) {
                ValuePreparer p = createPrepareByObj(f, itr.next());
                p.setRelativeIndex(i);
                tmpPm.setValuePreparer(p);
            }
        }
        this.manager = tmpPm;
    }

    /**
     * 直接传入构建行权限Sql的PreparerManager对象，以方便情景参数和动态参数的传递
     * @param script 子脚本
     * @param manager 参数的PreparerManager对象
     */
    public SubScript(String script, PreparerManager manager) {
        this.script = (script == null ? "" : script);
        // The emptiness check reads the argument, so a supplied manager is dropped whenever the
        // script is empty.
        this.manager = (StringTool.isEmpty(script) ? null : manager);
    }

    /**
     * 获取定义的脚本.
     */
    public String getSubScript() {
        return script;
    }

    public PreparerManager getPreparerManager() {
        return manager;
    }

    // 根据值的java类型选择对应的类型编号来创建参数设置器
    static ValuePreparer createPrepareByObj(EternaFactory factory, Object obj) {
        // Null gets a null preparer, and a PreparerHandler builds its own preparer, bypassing the
        // class mapping. Integer, Long, Double, Date (subclasses included) and Boolean each have
        // their own creater; String and every unlisted class, such as BigDecimal or Float, share
        // the String creater.
        if (obj == null) {
            return CreaterManager.createNullPreparer(factory, 1);
        }
        if (obj instanceof PreparerHandler) {
            return ((PreparerHandler) obj).create();
        }
        PreparerCreater c = null;
        if (obj instanceof String) {
            c = CreaterManager.createPreparerCreater(1, null, factory);
        } else if (obj instanceof Integer) {
            c = CreaterManager.createPreparerCreater(2, null, factory);
        } else if (obj instanceof Long) {
            c = CreaterManager.createPreparerCreater(8, null, factory);
        } else if (obj instanceof Double) {
            c = CreaterManager.createPreparerCreater(3, null, factory);
        } else if (obj instanceof Date) {
            c = CreaterManager.createPreparerCreater(7, null, factory);
        } else if (obj instanceof Boolean) {
            c = CreaterManager.createPreparerCreater(5, null, factory);
        } else {
            c = CreaterManager.createPreparerCreater(1, null, factory);
        }
        return c.createPreparer(obj);
    }

    /**
     * Implemented by list values that need a preparer the class-based mapping cannot choose.
     */
    public interface PreparerHandler {
        public ValuePreparer create();
    }
}
