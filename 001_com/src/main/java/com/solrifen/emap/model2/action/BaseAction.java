/*
 * Base for actions that run data access objects taken from a container. Subclasses supply getId.
 * They call makeParam to turn loose call arguments into a DaoParam, and getDao to pick either the
 * parameter DAO or the condition DAO for that param. Every error message carries the action id so
 * the failing action can be traced.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.dao.SubScript;
import com.solrifen.emap.model2.container.BaseContainer;
import com.solrifen.emap.mvc.ActionProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.share.EternaException;

public abstract class BaseAction{

    /**
     * Static, so one DaoService instance is shared by every action of every subclass.
     */
    protected static DaoService daoService = new DaoService();

    /**
     * 获取当前的动作id
     */
    public abstract String getId();

    /**
     * 取得这次查询或更新所对应的dao
     * @param param  dao的参数, 不能为空
     * @param container  对应的容器
     * @param paramQueryId  参数查询的dao id
     * @param conditionQueryId  条件查询的dao id, 如果没有条件查询则传-1
     * @param saveModel  true表示查询的动作为save, false表示不是
     * @return  查询或更新所对应的dao
     */
    protected <T> T getDao(DaoParam param, BaseContainer container,
            int paramQueryId, int conditionQueryId, boolean saveModel) {
        if (param == null) {
            throw new EternaException("The param is null when execute dao action ["
                    + this.getId() + "].");
        }
        // The condition form is used when the param carries sub scripts or the query-setting check
        // says so. It is allowed only when a condition DAO exists and the action is not a save;
        // otherwise the call fails instead of falling back to the parameter DAO.
        if (this.checkHasCondition(param)) {
            if (conditionQueryId == -1 || saveModel) {
                throw new EternaException("Can't execute action ["
                        + this.getId() + "] with condition.");
            }
            return (T) container.getObject(conditionQueryId);
        }
        // The object is cast unchecked to whatever T the caller expects, so a wrong DAO type only
        // shows up as a ClassCastException at the call site.
        return (T) container.getObject(paramQueryId);
    }

    /**
     * 判断查询或更新的参数中是否含有查询条件
     */
    private boolean checkHasCondition(DaoParam param) {
        // Any sub script set on the param counts as a condition; failing that, the decision is
        // handed to ActionProcessor together with this action.
        Map<Integer, Object> subs = param.getSubs();
        if (subs != null && !subs.isEmpty()) {
            return true;
        }
        return ActionProcessor.checkQuerySettingForDataModelQuery(param, this);
    }

    /**
     * 根据参数构造DaoParam
     */
    protected DaoParam makeParam(Object... params) {
        // The shapes are tested in this order: (Map or null, String, List or null) as params plus
        // condition, then (String, List or null) as condition only, then a single Map or DaoParam,
        // then key/value pairs. Because the two-argument condition test comes first,
        // makeParam("name", null) yields condition "name" rather than the map {name=null}.
        if (params.length == 3 && checkConditionParam3(params)) {
            DaoParam r = new DaoParam();
            r.setParams((Map) params[0]);
            r.setSubScript(1, new SubScript((String) params[1], (List) params[2]));
            return r;
        }
        if (params.length == 2 && checkConditionParam2(params)) {
            DaoParam r = new DaoParam();
            r.setSubScript(1, new SubScript((String) params[0], (List) params[1]));
            return r;
        }
        if (params.length == 1) {
            return makeDaoParam(params[0], this.getId());
        }
        // 判断是否为(key1, value1, key2, value2, ...) 这种形式的参数
        if ((params.length & 1) == 0) {
            return this.makeParamByArray(params);
        }
        throw new EternaException("Error params for dao action [" + this.getId() + "].");
    }

    /**
     * 根据参数构造DaoParam  能对Map和DaoParam类型的参数进行合理的处理
     */
    public static DaoParam makeDaoParam(Object param, String actionId) {
        // A null param still gives a fresh DaoParam, with null handed to setParams; a DaoParam
        // argument is returned as the same object.
        if (param == null || param instanceof Map) {
            DaoParam r = new DaoParam();
            r.setParams((Map) param);
            return r;
        }
        if (param instanceof DaoParam) {
            return (DaoParam) param;
        }
        throw new EternaException("Error param type [" + param.getClass()
                + "] for dao action [" + actionId + "].");
    }

    /**
     * 根据(key1, value1, key2, value2, ...) 这种形式的参数构造DaoParam
     */
    private DaoParam makeParamByArray(Object[] params) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Keys sit at even indices and each value at the next index, so ("a", 1, "b", 2) gives
        // {a=1, b=2}. A repeated key overwrites the earlier value.
        for (int i = 0; i < params.length; i = i + 2) {
            if (params[i] instanceof String) {
                map.put((String) params[i], params[i + 1]);
            } else {
                throw new EternaException("The param key in index [" + i + "] isn't String for dao action ["
                                + this.getId() + "].");
            }
        }
        DaoParam r = new DaoParam();
        r.setParams(map);
        return r;
    }
    /**
     * Matches the (Map or null, String, List or null) shape; the middle String must be non-null
     * because instanceof rejects null.
     */
    private boolean checkConditionParam3(Object[] params) {
        if (params[0] == null || params[0] instanceof Map) {
            if (params[1] instanceof String) {
                if (params[2] == null || params[2] instanceof List) {
                    return true;
                }
            }
        }
        return false;
    }
    private boolean checkConditionParam2(Object[] params) {
        return (params[0] instanceof String)
                && (params[1] == null || params[1] instanceof List);
    }

}
