/*
 * Update, delete and save action for a data model container or a parameter action container. Each
 * call builds a DaoParam (through makeParam, from a plain map, or from a condition in sub script
 * 1) and ends in executeUpdate(DaoParam). That method picks the DAO through BaseAction.getDao,
 * publishes the param and this action in the AppData caches while it runs, and executes through
 * the shared DaoService. In save mode the first DAO updates, and the second inserts when nothing
 * was updated.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.dao.SubScript;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.container.AbstractModelContainer;
import com.solrifen.emap.model2.container.DataModelContainer;
import com.solrifen.emap.model2.container.DataModelParamActionContainer;

import java.util.List;
import java.util.Map;

import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.Update;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

/**
 * 数据模型提供的更新动作的实现
 */
public class DataModelUpdateActionImpl extends BaseAction implements IDataModelUpdateAction, ISysConst {

    private final AbstractModelContainer container;

    private final String id;
    /**
     * 按照参数进行操作的dao id
     */
    private final int daoId1;
    /**
     * 按照条件进行操作的dao id, -1表示没有条件进行更新/删除的方式
     */
    private final int daoId2;

    /**
     * 当前的动作类型
     */
    private final ActionType actionType;

    /**
     * 保存主键的名称
     */
    private final String[] keyNames;

    public DataModelUpdateActionImpl(DataModelContainer container, ActionType type) {
        super();
        this.container = container;
        this.id = container.getId() + ":" + type;
        this.actionType = type;

        EternaFactory f = container.getFactory();
        daoId1 = f.findObjectId(container.getId().concat(type.suffix1));
        daoId2 = type.suffix2 == null ? -1
                : f.findObjectId(container.getId().concat(type.suffix2));
        // Key names are loaded only in save mode; elsewhere null makes checkAllKeyExists always
        // pass.
        keyNames = type.saveMode ? container.getKeyNames() : null;
    }
    /**
     * For a parameter action container the single DAO is the container id plus ".update"; there is
     * no condition or insert DAO and no key check.
     */
    public DataModelUpdateActionImpl(DataModelParamActionContainer paramAction,
            ActionType type) {
        container = paramAction;
        this.id = paramAction.getId() + ":" + type;
        this.actionType = type;
        EternaFactory f = paramAction.getFactory();
        daoId1 = f.findObjectId(paramAction.getId().concat(".update"));
        daoId2 = -1;
        keyNames = null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean hasPermission() {
        return container.hasPermission();
    }

    @Override
    public AbstractModelContainer getContainer() {
        return container;
    }

    @Override
    public ActionType getType() {
        return this.actionType;
    }

    /**
     * 判断是否已经传入模型的所有key的值, 没有主键名称时这里总是返回true
     */
    private boolean checkAllKeyExists(Map<String, ?> params) {
        // Example: with keys {id, ver}, the map {id=1} fails because ver is absent, while {id=1,
        // ver=null} passes, since only key presence is tested.
        if (keyNames != null) {
            if (params == null || params.isEmpty()) {
                return false;
            }
            for (int i = 0; i < keyNames.length; i++) {
                if (!params.containsKey(keyNames[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Integer execute(Object... params) {
        DaoParam param = this.makeParam(params);
        return this.executeUpdate(param);
    }

    @Override
    public int executeUpdate(Map<String, ?> params) {
        DaoParam p = new DaoParam();
        p.setParams(params);
        return this.executeUpdate(p);
    }

    /**
     * 用dao参数的方式进行更新
     */
    @Override
    public int executeUpdate(DaoParam param) {
        Update update = this.getDao(param, container, daoId1, daoId2, this.actionType.saveMode);
        AppData appData = AppData.getCurrentData();
        // 缓存位置4存放dao参数, 位置3存放当前动作
        Object oldParam = appData.caches[EMAP_PARAM];
        Object oldAction = appData.caches[EMAP_ACTION];
        // The previous cache values are put back in finally. A nested action call inside the
        // update therefore sees its own param, and the outer caller gets its own back even if the
        // update throws.
        try {
            appData.caches[EMAP_PARAM] = param;
            appData.caches[EMAP_ACTION] = this;

            // The same map is passed to both DAOs, so the update and the save-mode insert see
            // identical values.
            Map<String, Object> params = param.getParams(false);
            int result = 0;
            // Outside save mode the update always runs. In save mode it is skipped when a key is
            // missing, which leaves result 0 so the insert below runs; for example, keys {id} with
            // params {name=x} go straight to the insert.
            if (!actionType.saveMode || this.checkAllKeyExists(params)) {
                daoService.setParams(update, params, appData);
                result = daoService.doUpdate(update, appData);
            }

            // 当dao1表示更新, dao2表示添加时, 在dao1不符合条件时用dao2进行添加
            if (result == 0 && actionType.saveMode) {
                // The insert DAO is taken straight from the container with no condition check,
                // since getDao has already rejected conditions for saves.
                update = (Update) container.getObject(daoId2);
                daoService.setParams(update, params, appData);
                result = daoService.doUpdate(update, appData);
            }
            return result;
        } finally {
            appData.caches[EMAP_PARAM] = oldParam;
            appData.caches[EMAP_ACTION] = oldAction;
        }
    }

    /**
     * 用条件更新
     */
    @Override
    public int executeUpdate(Map<String, ?> values,
            String condition, List<?> params) {
        // Save mode is refused here because its second DAO is the insert, not a condition DAO.
        if (daoId2 == -1 || actionType.saveMode) {
            throw new EternaException("Can't execute action ["
                    + this.id + "] with condition.");
        }
        DaoParam p = new DaoParam();
        p.setParams(values);
        p.setSubScript(1, new SubScript(condition, params));
        return this.executeUpdate(p);
    }

    @Override
    public IEmapModel getModel() {
        // Only deletes look for a model of their own, stored on the first DAO under the "_model"
        // attribute; without one they fall back to the container model.
        if (actionType != ActionType.DELETE) {
            return this.container.getModel();
        }
        Dao dao = (Dao) this.container.getObject(daoId1);
        IEmapModel model = (IEmapModel) dao.getAttribute("_model");
        return model == null ? this.container.getModel() : model;
    }

    @Override
    public IEmapModel getConditionModel() {
        return this.getModel();
    }

    @Override
    public boolean isQuery() {
        return false;
    }

}
