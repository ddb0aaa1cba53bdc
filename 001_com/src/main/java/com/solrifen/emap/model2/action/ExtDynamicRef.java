/*
 * Holds the settings of one extended dynamic script reference: the referenced name, a condition
 * index, an include value and the parameter name the reference reads.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.dao.DaoParam;

import self.micromagic.util.StringTool;

/**
 * 扩展型动态脚本引用
 */
class ExtDynamicRef {

    /**
     * 未指定参数名称时按顺序号(2到5)使用的默认参数名称
     */
    private static final String[] DEFAULT_PARAM_NAMES = new String[] {
        DaoParam.QUERY_SETTING_FLAG + "2", DaoParam.QUERY_SETTING_FLAG + "3",
        DaoParam.QUERY_SETTING_FLAG + "4", DaoParam.QUERY_SETTING_FLAG + "5"
    };

    String refName;
    String conditionIndex;
    String include;
    String paramName;

    public ExtDynamicRef(String refName, String conditionIndex, String include,
            Integer order, String paramName) {
        super();
        this.refName = refName;
        this.conditionIndex = conditionIndex;
        this.include = include;

        // A null order is treated as 0.
        int realOrder = order == null ? 0 : order.intValue();
        initParamName(realOrder, paramName);
    }

    private void initParamName(int order, String paramName) {
        if (StringTool.isEmpty(paramName)) {
            // Only orders 2 to 5 get a default name: order 3 maps to index 1, which is
            // QUERY_SETTING_FLAG + "3". Outside that range paramName stays null.
            if (order < 2 || order > 5) {
                return;
            }
            this.paramName = DEFAULT_PARAM_NAMES[order - 2];
        } else {
            this.paramName = paramName;
        }
    }

}
