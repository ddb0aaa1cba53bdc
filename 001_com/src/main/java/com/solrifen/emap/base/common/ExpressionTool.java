/*
 * Runs pre-parsed expression arrays against an AppData. execute temporarily swaps in the
 * expressions' own variable cache, a fresh variable array and, optionally, a new parameter map. It
 * then seeds variables from initVars, evaluates every expression in order and picks a result. The
 * caller's AppData state is restored in a finally block, so it survives exceptions.
 */
package com.solrifen.emap.base.common;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.VarCache;
import self.micromagic.expression.AbstractExpression;

/**
 * 此Tool用于解析及处理表达式的功能.
 *
 */
public class ExpressionTool {

    private ExpressionTool() {
    }

    /**
     * 预解析后的表达式对象.
     *
     */
    public static class Expressions {

        /**
         * 各个表达式.
         */
        private Object[] exprs;

        /**
         * 在使用时是否需要一个新的参数.
         */
        private boolean initParam;

        /**
         * 使用的变量容器.
         */
        private VarCache varCache;

        /**
         * 如果使用一个指定的变量作为结果, 则在此记录.
         */
        private VarCache.VarInfo resultVar;

        /**
         * 执行当前表达式数组, 并返回执行结果.
         *
         * @param initVars  存在多个表达式时使用此初始化变量
         * @return  返回执行的结果
         */
        public Object execute(Map<String, Object> initVars) {
            // Takes AppData.getCurrentData(); a null current AppData fails with a
            // NullPointerException at appData.maps.
            return this.execute(AppData.getCurrentData(), initVars);
        }

        /**
         * 使用指定的appData执行当前表达式数组, 并返回执行结果.
         *
         * @param appData   要处理的appData
         * @param initVars  存在多个表达式时初始化变量, 可以为null
         * @return  返回执行的结果
         */
        public Object execute(AppData appData, Map<String, Object> initVars) {
            // The three slots replaced below are saved first so the finally block can put them
            // back, even when an expression throws.
            Map<?, ?> oldParamMap = appData.maps[0];
            VarCache old = appData.varCache;
            Object[] oldVars = appData.modelVars;
            try {
                appData.varCache = this.varCache;
                // A new variable array for each call keeps values from one run out of the next.
                appData.modelVars = this.varCache.createCache();
                if (this.initParam) {
                    appData.maps[0] = new HashMap<Object, Object>();
                }
                this.setInitVars(initVars, appData);
                Object result = null;
                for (Object exp : this.exprs) {
                    // Return values are discarded; the expressions act through the variables and
                    // the parameter map.
                    AbstractExpression.getValue(exp, appData);
                }
                // The result is the resultVar's value, else the fresh parameter map when initParam
                // is set, else null.
                if (this.resultVar != null) {
                    result = this.resultVar.getValue(appData);
                }
                else if (this.initParam) {
                    result = appData.maps[0];
                }
                return result;
            }
            finally {
                appData.modelVars = oldVars;
                appData.varCache = old;
                appData.maps[0] = oldParamMap;
            }
        }

        /**
         * 根据初始化变量的表设置appData中的变量值.
         *
         * @param initVars  初始化变量的表
         * @param appData   要处理的appData
         */
        private void setInitVars(Map<String, Object> initVars, AppData appData) {
            if (initVars == null || initVars.isEmpty()) {
                return;
            }
            // Only variables known to the cache are set, and null values are skipped. For example,
            // initVars {a=1, z=2} with cache variables a and b sets a to 1 and leaves b and z
            // alone.
            for (VarCache.VarInfo info : appData.varCache.getInfos()) {
                Object value = initVars.get(info.getName());
                // 在表达式中使用到给定的其中一个初始值时, 则设置初始值.
                if (value != null) {
                    info.setValue(appData, value);
                }
            }
        }
    }

}
