/*
 * Builds a one-off update or delete DAO for a data model in which some items act as special
 * condition parameters instead of columns to write. makeSpecialParamAction accepts only an auto
 * update action of type MODIFY or DELETE, wraps that action's data model container in a new
 * container, and returns the new container's action. When this container's factory is initialized,
 * initItems sorts the base model's items into value, required and dynamic lists using the
 * special-parameter map. makeDao then turns those lists into an AutoModel and an EmapUpdate DAO,
 * both registered in the factory. Model and permission queries are forwarded to the wrapped data
 * model container.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.dao.EmapUpdate;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.action.ActionType;
import com.solrifen.emap.model2.action.DataModelUpdateActionImpl;
import com.solrifen.emap.model2.action.IDataModelUpdateAction;
import com.solrifen.emap.model2.impl.AutoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.dao.impl.ScriptParser;
import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;

/**
 * 支持特殊参数的自动action
 * 会将所有非参数项的项加入到子容器中
 * 子容器ID为： 数据模型ID .specialParam
 */
public class DataModelParamActionContainer extends AbstractModelContainer {

    /** action类型 */
    public static final String TYPE = "dataModelParamAction";
    /** 子容器中,dao的后缀 */
    public static final String DAO_NAME_SUFFIX = ".update";

    /**
     * The wrapped data model container; it supplies the app, the share container, the base model,
     * the permission check and the DAO property setup used by makeDao.
     */
    private final DataModelContainer dataModel;
    private final ActionType actionType;
    /**
     * Maps item names to a flag: true puts the item in the required list and false in the dynamic
     * list. Items missing from the map become value columns, for MODIFY only. The map is never
     * null or empty once the constructor finishes.
     */
    private final Map<String, Boolean> specialParams;
    /**
     * The cached action; getAction creates it on first use, and clear resets it.
     */
    private IDataModelUpdateAction specialAction;

    private DataModelParamActionContainer(DataModelContainer dataModel, Map<String, Boolean> specialParams, ActionType actionType) {
        // Loads an empty configuration resource, because every object this container needs is
        // generated in initialize rather than read from a file.
        super(ContainerManager.createResource("cp:/com/solrifen/emap/model2/empty_conf.xml"), dataModel.getApp(),
                dataModel.getId().concat(".specialParam"), dataModel.getShareContainer());
        //不支持自动清除
        this.autoClear = false;
        this.dataModel = dataModel;
        this.actionType = actionType;
        // The check comes after the super call because Java requires the constructor call first.
        // An empty map would leave no special parameter to build a condition from, so construction
        // fails.
        if (specialParams == null || specialParams.isEmpty()) {
            throw new EternaException("The special params can't be empty");
        } else {
            this.specialParams = specialParams;
        }
    }

    /**
     * 克隆指定的action使其支持特殊参数, 本方法只支持自动action, 且操作类型为 MODIFY, DELETE
     * @param specialParams 使用的特殊参数列表
     * @param action 需要克隆action
     * @return 生成的新action
     */
    public static <T> IEmapAction<T> makeSpecialParamAction(Map<String, Boolean> specialParams, IEmapAction<T> action) {
        // Any other action, and an auto action of any other type, falls through to the exception
        // below.
        if (action instanceof IDataModelUpdateAction) {
            IDataModelUpdateAction tmpAction = (IDataModelUpdateAction) action;
            ActionType tmpType = tmpAction.getType();
            if (tmpType == ActionType.DELETE || tmpType == ActionType.MODIFY) {
                // Assumes the container of an auto update action is a DataModelContainer.
                DataModelContainer c = (DataModelContainer) tmpAction.getContainer();
                // Each call builds a new container, and with it a new factory and DAO; nothing is
                // cached across calls.
                DataModelParamActionContainer tmp = new DataModelParamActionContainer(c, specialParams, tmpAction.getType());
                return (IEmapAction<T>) tmp.getAction();
            }
        }
        throw new EternaException("The action [" + action.getId() +
                "] isn't auto action MODIFY or DELETE.");
    }

    @Override
    public IEmapModel getModel() {
        return this.dataModel.getModel();
    }

    @Override
    public boolean hasPermission() {
        return this.dataModel.hasPermission();
    }

    public IDataModelUpdateAction getAction() {
        IDataModelUpdateAction tmp = this.specialAction;
        // Created on first use and bound to this container, so the action works with the DAO that
        // initialize registers.
        if (tmp == null) {
            this.specialAction = tmp = new DataModelUpdateActionImpl(this, this.actionType);
        }
        return tmp;
    }

    @Override
    protected FactoryContainer load() {
        return loadFactoryContainer(TYPE, null);
    }

    @Override
    public boolean initialize(EternaFactory factory) throws EternaException {
        // Exposes the app's data source id to the factory under "_ds" before the DAO is built.
        factory.setAttribute("_ds", this.app.getDataSourceId());
        List<IEmapItem> requiredList = new ArrayList<IEmapItem>();
        List<IEmapItem> dynamicList = new ArrayList<IEmapItem>();
        List<IEmapItem> valueList = null;
        Map<String, Object> params = new HashMap<String, Object>();
        IEmapModel baseModel = this.getModel();
        String tableName = AutoModel.getTableName(baseModel);
        params.put("table", ScriptParser.checkNameForQuote(tableName));
        // DELETE has no value list, so non-special items are ignored and "paramCount2" is 1. For
        // MODIFY with 3 value items, "paramCount1" is 3 and "paramCount2" is 4, one past the value
        // count.
        if (this.actionType == ActionType.DELETE) {
            this.initItems(baseModel, requiredList, dynamicList, null);
            params.put("paramCount2", "1");
        } else {
            valueList = new ArrayList<IEmapItem>();
            this.initItems(baseModel, requiredList, dynamicList, valueList);
            params.put("paramCount1", valueList.size());
            params.put("paramCount2", valueList.size() + 1);
        }
        this.makeDao(tableName, params, baseModel, factory, valueList, requiredList, dynamicList);
        return false;
    }

    private void makeDao(String tableName, Map<String, Object> params, IEmapModel baseModel,
            EternaFactory factory, List<IEmapItem> valueList, List<IEmapItem> requiredList,
            List<IEmapItem> dynamicList) {
        String scriptKey;
        EmapUpdate dao = new EmapUpdate();
        dao.setName(this.getId().concat(DAO_NAME_SUFFIX));
        // makePermissionAttrs reports whether row permission applies. When it does, the script
        // receives the "#sub[and $]" fragment; otherwise it receives an empty string.
        boolean pFlag = DataModelContainer.makePermissionAttrs(dao, 1, baseModel, this.dataModel);
        params.put("rowPermission", (pFlag ? "#sub[and $]" : ""));
        AutoModel model = AutoModel.makeAutoModel(this.getId().concat(".model"), tableName);
        // Item order in the model is: value items first (MODIFY only), then required items, then
        // dynamic items.
        if (valueList != null) {
            AutoModel.addItems(model, valueList, AutoModel.CHECK_USE_IN_MODIFY);
        }
        // Script choice: with no dynamic items, the plain key script is used and the required
        // items form the condition. With only dynamic items, the "_D" script is used; with both,
        // the "_RD" script. If no special name matches any item, both lists are empty and the key
        // script gets no condition items.
        if (dynamicList.isEmpty()) {
            scriptKey = (valueList == null ? "keyDelete" : "keyModify");
            AutoModel.addItems(model, requiredList, AutoModel.CHECK_DEFAULT);
        } else {
            if (requiredList.isEmpty()) {
                scriptKey = (valueList == null ? "specialParamDelete_D" : "specialParamUpdate_D");
                AutoModel.addItems(model, dynamicList, AutoModel.CHECK_DEFAULT);
            } else {
                scriptKey = (valueList == null ? "specialParamDelete_RD" : "specialParamUpdate_RD");
                AutoModel.addItems(model, requiredList, AutoModel.CHECK_DEFAULT);
                AutoModel.addItems(model, dynamicList, AutoModel.CHECK_DEFAULT);
                // Required items come after the value items. MODIFY with 2 value items and 3
                // required items gives requiredCount1 = 5 and requiredCount2 = 6. DELETE with 3
                // required items gives 3 and 4.
                int begin = (valueList == null ? 0 : valueList.size());
                params.put("requiredCount1", begin + Integer.valueOf(requiredList.size()));
                params.put("requiredCount2", begin + Integer.valueOf(requiredList.size() + 1));
            }
        }
        // The model is registered first and then passed to setDaoProp together with the chosen
        // script key and params. The DAO receives the factory and is registered last.
        factory.registerObject(model);
        this.dataModel.setDaoProp(dao, scriptKey, params, model);
        dao.setFactory(factory);
        factory.registerObject(dao);
    }

    /**
     * Each item lands in at most one list, in the base model's iteration order. A null valueList
     * (DELETE) means items without a special flag are dropped.
     */
    protected void initItems(IEmapModel baseModel, List<IEmapItem> requiredList, List<IEmapItem> dynamicList, List<IEmapItem> valueList) {
        Iterator<IEmapItem> itr = baseModel.getItemIterator();
        while (itr.hasNext()) {
            IEmapItem item = itr.next();
            Boolean flag = this.specialParams.get(item.getName());
            if (flag == null) {
                if (valueList != null) {
                    valueList.add(item);
                }
            } else {
                if (flag.booleanValue()) {
                    requiredList.add(item);
                } else {
                    dynamicList.add(item);
                }
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Resetting the cached action here makes the next getAction call create a new one.
        this.specialAction = null;
    }

}
