/*
 * Implements an update action that looks up its Update object in the owning container at call time
 * and runs it through daoService. All three execute entry points end in executeUpdate(DaoParam):
 * the varargs form goes through makeParam, and a Map is wrapped in a new DaoParam. create must run
 * before any execute or getModel call, because both read container. create sets container only
 * once, so later calls keep the first container and return this same instance whatever the row
 * type.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.IUpdateAction;
import com.solrifen.emap.model2.container.ActionContainer;

import java.util.Map;

import self.micromagic.eterna.dao.Update;
import self.micromagic.eterna.model.AppData;

/**
 * 修改类的动作的实现.
 */
class UpdateActionImpl extends BaseAction implements IUpdateAction, IActionCreater, ISysConst {

    /**
     * 构造更新实现.
     *
     * @param idInfo    数据源id信息
     * @param actionId  动作的id
     * @param paramModelRef 参数模型的引用
     * @param permissionFlag    是否有权限
     */
    UpdateActionImpl(DaoIdInfo idInfo,
                     String actionId,
                     String paramModelRef,
                     boolean permissionFlag) {
        this.idInfo = idInfo;
        this.actionId = actionId;
        this.paramModelRef = paramModelRef;
        this.permissionFlag = permissionFlag;
    }

    /**
     * 数据操作对象的id信息.
     */
    private final DaoIdInfo idInfo;

    /**
     * 动作的id.
     */
    private final String actionId;

    /**
     * 数据参数模型的引用.
     */
    private final String paramModelRef;

    /**
     * 是否有修改数据的权限.
     */
    private final boolean permissionFlag;

    /**
     * 动作所在的容器.
     */
    private ActionContainer container;

    /**
     * 使用动作中的参数操作更新功能.
     * 执行期间会将参数和当前动作放入AppData的缓存中，执行完后恢复原值.
     *
     * @param param 更新时使用的相关参数
     * @return  受影响的记录数
     */
    public int executeUpdate(DaoParam param) {
        Update update = getUpdate(param);
        AppData appData = AppData.getCurrentData();
        // The previous cache entries are saved so that a nested call gets the outer action's param
        // and action back on return, instead of keeping this call's values.
        Object last1 = appData.caches[EMAP_PARAM];
        Object last2 = appData.caches[EMAP_ACTION];
        try {
            // Both entries are set before setParams and doUpdate, so code that reads EMAP_PARAM or
            // EMAP_ACTION during binding or execution sees this call's values.
            appData.caches[EMAP_PARAM] = param;
            appData.caches[EMAP_ACTION] = this;
            daoService.setParams(update, param.getParams(false), appData);
            return daoService.doUpdate(update, appData);
        } finally {
            // Restoring in finally means an exception from setParams or doUpdate still takes this
            // action out of the shared cache.
            appData.caches[EMAP_PARAM] = last1;
            appData.caches[EMAP_ACTION] = last2;
        }
    }

    /**
     * 获取更新时使用的Update.
     *
     * @param param  更新时使用的相关参数
     */
    protected Update getUpdate(DaoParam param) {
        // The dao id is chosen per call from the param through idInfo, so one action can run
        // different Update objects. The cast throws ClassCastException if the registered object is
        // not an Update.
        return (Update) container.getObject(idInfo.getDaoId(param));
    }

    /**
     * 使用动作的参数操作更新功能.
     *
     * @param params  使用的参数
     * @return  返回更新后受影响的记录数
     */
    public Integer execute(Object ... params) {
        DaoParam param = makeParam(params);
        return executeUpdate(param);
    }

    /**
     * 使用动作中的参数操作更新功能.
     *
     * @param params 更新时使用的相关参数
     * @return  受影响的记录数
     */
    public int executeUpdate(Map<String, ?> params) {
        DaoParam p = new DaoParam();
        p.setParams(params);
        return executeUpdate(p);
    }

    public boolean hasPermission() {
        return permissionFlag;
    }

    public IEmapModel getModel() {
        // Returns null when no param model reference was given; otherwise looks it up in the
        // container on every call.
        return paramModelRef == null ? null : (IEmapModel) container.getObject(paramModelRef);
    }

    public IEmapModel getConditionModel() {
        return getModel();
    }

    public boolean isQuery() {
        return false;
    }

    public String getId() {
        return actionId;
    }

    /**
     * 根据容器和行类型创建一个新的动作.
     * 此方法就是创建自己，不需要根据不同的行类型进行不同的创建.
     *
     * @param container  所在的容器
     * @param rowType  行类型
     */
    @SuppressWarnings("unchecked")
    public <T> IEmapAction<T> create(ActionContainer container, Class<?> rowType) {
        // Only the first container is kept; a later create with another container still returns
        // this action bound to the original one.
        if (this.container == null) {
            this.container = container;
        }
        return (IEmapAction<T>) this;
    }

}
