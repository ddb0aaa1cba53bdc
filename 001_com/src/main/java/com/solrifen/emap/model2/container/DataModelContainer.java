/*
 * Builds and serves generated data-access objects for a single-table model. initialize creates the
 * model from the factory, and initAutoModelAndDao derives sub-models from it. It then registers
 * queries, updates, deletes and a search under the model id plus fixed suffixes, with SQL taken
 * from script.res templates filled from a params map. Actions are cached in a six-slot array
 * indexed by ActionType. Slots preset to EMPTY_ACTION mark operations the model cannot support,
 * and getUpdateAction then warns or throws. Registered update listeners are kept so that load can
 * attach them to every EmapUpdate of a newly loaded factory.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.IDaoListener;
import com.solrifen.emap.dao.DaoTool;
import com.solrifen.emap.dao.EmapQuery;
import com.solrifen.emap.dao.EmapUpdate;
import com.solrifen.emap.dao.log.CheckTimeDaoLogger;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.action.ActionType;
import com.solrifen.emap.model2.action.DataModelQueryActionImpl;
import com.solrifen.emap.model2.action.DataModelUpdateActionImpl;
import com.solrifen.emap.model2.action.IDataModelQueryAction;
import com.solrifen.emap.model2.action.IDataModelUpdateAction;
import com.solrifen.emap.model2.impl.AbstractModel;
import com.solrifen.emap.model2.impl.AutoModel;
import com.solrifen.emap.model2.impl.ModelImpl;
import com.solrifen.emap.model2.impl.RowPermissionAgent;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import self.micromagic.eterna.dao.impl.AbstractQuery;
import self.micromagic.eterna.dao.impl.BaseDao;
import self.micromagic.eterna.dao.impl.EntityRefImpl;
import self.micromagic.eterna.dao.impl.ScriptParser;
import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.search.impl.SearchImpl;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.eterna.share.Generator;
import self.micromagic.util.ResManager;
import self.micromagic.util.converter.BooleanConverter;
import self.micromagic.util.ref.ObjectRef;

/**
 * 单模型容器.
 */
public class DataModelContainer extends AbstractModelContainer {

    private static final Logger LOG = EmapTool.createSlf4jLogger();

    /**
     * 容器类型.
     */
    public static final String TYPE = "dataModel";

    /**
     * 容器属性，指示是否需要记录操作日志.
     */
    public static final String SAVE_LOG_FLAG = "_saveLog";

    /**
     * 生成查询数据操作对象时使用的id的后缀.
     */
    public static final String QUERY_PARAM = ".param.query";

    /**
     * 生成纯条件查询数据操作对象时使用的id的后缀.
     */
    public static final String QUERY_CONDITION = ".condition.query";

    /**
     * 生成新增数据操作对象时使用的id的后缀.
     */
    public static final String UPDATE_VALUE_ADD = ".value.add";

    /**
     * 生成主键修改数据操作对象时使用的id的后缀.
     */
    public static final String UPDATE_KEY_MODIFY = ".key.modify";

    /**
     * 生成条件修改数据操作对象时使用的id的后缀.
     */
    public static final String UPDATE_CONDITION_MODIFY = ".condition.modify";

    /**
     * 生成主键删除数据操作对象时使用的id的后缀.
     */
    public static final String UPDATE_KEY_DELETE = ".key.delete";

    /**
     * 生成条件删除数据操作对象时使用的id的后缀.
     */
    public static final String UPDATE_CONDITION_DELETE = ".condition.delete";

    /**
     * 模型中参数个数的替换参数名1.
     */
    private static final String PARAM_COUNT1 = "paramCount1";

    /**
     * 模型中参数个数的替换参数名2.
     */
    private static final String PARAM_COUNT2 = "paramCount2";

    /**
     * 用于表示空操作，不存在对应动作时使用.
     */
    private static final IEmapAction<?> EMPTY_ACTION = new EmptyAction();

    /**
     * 模型关联的动作.
     */
    private final IEmapAction<?>[] actions = new IEmapAction[6];

    /**
     * 模型相关的监听器.
     */
    private final List<IDaoListener> daoListeners = new ArrayList<IDaoListener>(2);

    /**
     * 主键列的名字集合.
     */
    private String[] keyNames;

    /**
     * 是否需要保存操作日志.
     */
    private boolean saveLog;

    /**
     * 是否配置了数据权限.
     */
    private boolean permissionFlag;

    /**
     * 数据权限信息.
     */
    private DataInfo dataInfo;

    /**
     * 对单表模型进行curd操作所使用的子文件配置。
     */
    private static ResManager scriptRes;

    static {
        // A load failure is logged rather than thrown, so class initialization still completes.
        try {
            scriptRes = new ResManager();
            scriptRes.load(IEmapModel.class.getResourceAsStream("script.res"));
        } catch (Exception ex) {
            LOG.error("Error in init script res.", ex);
        }
    }

    /**
     * 构造单模型容器.
     */
    public DataModelContainer(ConfigResource res, FactoryContainer shareContainer, IEmapApp app) {
        super(res, app, null, shareContainer);
    }

    /**
     * 构造指定id的单模型容器.
     */
    protected DataModelContainer(ConfigResource res, IEmapApp app, String id) {
        // Takes the global container as the shared container, where the public constructor takes
        // it from the caller.
        super(res, app, id, ContainerManager.getGlobalContainer());
    }

    public boolean hasPermission() {
        return permissionFlag;
    }

    public <T> IEmapAction<T> getAction(Class<?> rowType, ActionType actionType) {
        return getAction(rowType, actionType, false);
    }

    /**
     * 获取指定类型的动作.
     * 对于查询和获取类型的动作，根据rowType创建相应类型的动作.
     *
     * @param rowType    数据行的类型，查询和获取类型的动作会根据此类型创建相应的动作
     * @param actionType  动作类型，非null
     * @param needThrow 指明在指定类型的动作不可用时，是否需要抛出异常
     */
    @SuppressWarnings("unchecked")
    public <T> IEmapAction<T> getAction(Class<?> rowType, ActionType actionType, boolean needThrow) {
        if (actionType == null) {
            // Checked explicitly because both branches index the actions array through
            // actionType.getIndex().
            throw new NullPointerException("The param actionType can't be null.");
        }
        IEmapAction<?> result;
        // QUERY and GET are built per row type. Every other type goes to the shared update
        // actions, where needThrow decides between an exception and a warning followed by null.
        if (actionType == ActionType.QUERY || actionType == ActionType.GET) {
            result = getQueryAction(rowType, actionType);
        } else {
            result = getUpdateAction(actionType, needThrow);
        }
        return (IEmapAction<T>) result;
    }

    public IDataModelQueryAction<Map<String, Object>> getQueryAction() {
        return getQueryAction(null, ActionType.QUERY);
    }

    public <T> IDataModelQueryAction<T> getQueryAction(Class<T> rowType) {
        return getQueryAction(rowType, ActionType.QUERY);
    }

    @SuppressWarnings("unchecked")
    public <T> IDataModelQueryAction<T> getQueryAction(Class<T> rowType, ActionType actionType) {
        // Only the null or Map row type is cached in the actions array. Any other row type gets a
        // new action on every call, so callers who want reuse must keep the result.
        if (rowType == null || rowType == Map.class) {
            IEmapAction<?> action = actions[actionType.getIndex()];
            if (action == null) {
                action = new DataModelQueryActionImpl<>(this, actionType, Map.class);
                actions[actionType.getIndex()] = action;
            }
            return (IDataModelQueryAction<T>) action;
        }
        return new DataModelQueryActionImpl<T>(this, actionType, rowType);
    }

    public IDataModelUpdateAction getUpdateAction(ActionType actionType) {
        return getUpdateAction(actionType, false);
    }

    public IDataModelUpdateAction getUpdateAction(ActionType actionType, boolean needThrow) {
        // Rejects null and QUERY. For other types whose slot is still empty, a
        // DataModelUpdateActionImpl is created and cached on first use.
        if (actionType == null || actionType == ActionType.QUERY) {
            throw new IllegalArgumentException("The param actionType can't be [" + actionType + "].");
        }
        IEmapAction<?> action = actions[actionType.getIndex()];
        if (action == null) {
            action = new DataModelUpdateActionImpl(this, actionType);
            actions[actionType.getIndex()] = action;
        } else if (action == EMPTY_ACTION) {
            String msg = "The app [" + this.getAppName() + "]'s data model [" + this.getId()
                    + "] hasn't " + actionType + " action, maybe it hasn't key column.";
            if (needThrow) {
                throw new EternaException(msg);
            } else {
                LOG.warn(msg);
            }
            return null;
        }
        return (IDataModelUpdateAction) action;
    }

    /**
     * 注册数据监听器.
     */
    public void registerUpdateListener(IDaoListener daoListener) {
        // First attaches the listener to every EmapUpdate in the current factory, then records it
        // so that load attaches it again to a reloaded factory.
        this.registerUpdateListener0(this.getFactory(),
                Collections.singletonList(daoListener));
        synchronized (this.daoListeners) {
            // Removing before adding keeps each listener in the list at most once, even if it is
            // registered twice.
            if (!this.daoListeners.isEmpty()) {
                this.daoListeners.remove(daoListener);
            }
            this.daoListeners.add(daoListener);
        }
    }

    private void registerUpdateListener0(EternaFactory factory,
            List<IDaoListener> daoListeners) {
        // Every EmapUpdate name is instantiated through createObject and gets every listener
        // passed in; with no such names nothing happens.
        String[] names = factory.getObjectNames(EmapUpdate.class);
        for (int i = 0; i < names.length; i++) {
            EmapUpdate update = (EmapUpdate) factory.createObject(names[i]);
            for (IDaoListener daoListener : daoListeners) {
                DaoTool.registerDaoListener(update, daoListener);
            }
        }
    }

    protected FactoryContainer load() {
        FactoryContainer container = loadFactoryContainer(TYPE, null);
        // Holds the list lock while iterating, so registerUpdateListener cannot change the list
        // during the walk.
        synchronized (this.daoListeners) {
            this.registerUpdateListener0((EternaFactory) container.getFactory(),
                    this.daoListeners);
        }
        return container;
    }

    public boolean initialize(EternaFactory factory) throws EternaException {
        // The data source id is stored on the factory as '_ds' before the model and the generated
        // daos are created.
        factory.setAttribute("_ds", this.app.getDataSourceId());
        IEmapModel model = (IEmapModel) factory.createObject(this.getId());
        // A ModelImpl gets a back-reference to this container as '_mainDataModel'.
        if (model instanceof ModelImpl) {
            ((ModelImpl) model).setAttribute("_mainDataModel", this);
        }
        this.initAutoModelAndDao(model, TYPE, factory);
        return false;
    }

    /**
     * 将保存在容器中的所有数据模型相关信息清除.
     */
    public void clear() {
        super.clear();
        // Clearing also removes the EMPTY_ACTION markers; only initAutoModelAndDao sets them
        // again.
        Arrays.fill(this.actions, null);
        // Resetting dataInfo makes the next makePermissionAttrs call build or pick it again.
        this.dataInfo = null;
    }

    public String[] getKeyNames() {
        // Stays null until a key-only model has been processed in initAutoModelAndDao.
        return this.keyNames;
    }

    protected void initAutoModelAndDao(IEmapModel base, String type, EternaFactory factory) {
        // One params map is shared by every dao builder below and keeps its entries. Later
        // templates therefore also see earlier values such as paramCount3 and paramCount4 unless
        // those are overwritten.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("table", ScriptParser.checkNameForQuote(AutoModel.getTableName(base)));

        // saveLog must be set before the first setDaoProp, which passes it to each dao's logger.
        this.saveLog = BooleanConverter.toBoolean((Object) base.getAttribute(SAVE_LOG_FLAG));
        ObjectRef paramModel = new ObjectRef();
        ObjectRef addModel = new ObjectRef();
        ObjectRef modifyModel = new ObjectRef();
        ObjectRef onlyKey = new ObjectRef();
        ObjectRef noneKeyModel = new ObjectRef();
        // makeModels fills the refs. The add, modify and onlyKey models may stay null, and below
        // that turns the matching action slots into EMPTY_ACTION.
        AutoModel.makeModels(base, addModel, modifyModel, onlyKey, noneKeyModel, paramModel, type);

        // The query daos are always built, and this call also sets permissionFlag.
        makeQueryDao(params, factory, (AutoModel) paramModel.getObject(), base);
        if (addModel.getObject() != null) {
            factory.registerObject((AutoModel) addModel.getObject());
            makeAddDao(params, factory, (AutoModel) addModel.getObject());
        } else {
            this.actions[ActionType.ADD.getIndex()] = EMPTY_ACTION;
        }

        if (modifyModel.getObject() != null) {
            factory.registerObject((AutoModel) modifyModel.getObject());
            factory.registerObject((AutoModel) noneKeyModel.getObject());
            makeModifyDao(params, factory,
                    (AutoModel) modifyModel.getObject(), (AutoModel) noneKeyModel.getObject(), base);
        } else {
            // Without a modify model, both MODIFY and SAVE are marked unavailable.
            this.actions[ActionType.MODIFY.getIndex()] = EMPTY_ACTION;
            this.actions[ActionType.SAVE.getIndex()] = EMPTY_ACTION;
        }

        if (onlyKey.getObject() != null) {
            // The key names come from the items of the key-only model, in item order.
            this.initKeyNames((AutoModel) onlyKey.getObject());
            factory.registerObject((AutoModel) onlyKey.getObject());
            EmapUpdate keyDelete = new EmapUpdate();
            keyDelete.setName(this.getId().concat(UPDATE_KEY_DELETE));
            // Both delete daos use permission sub-index 1. The condition delete passes no model to
            // setDaoProp, so it gets no entity ref, but '_model' is still set explicitly to the
            // base model.
            DataModelContainer.makePermissionAttrs(keyDelete, 1, base, this);
            setDaoProp(keyDelete, "keyDelete", params, (AutoModel) onlyKey.getObject());
            keyDelete.setFactory(factory);
            factory.registerObject(keyDelete);

            EmapUpdate conditionDelete = new EmapUpdate();
            conditionDelete.setName(this.getId().concat(UPDATE_CONDITION_DELETE));
            DataModelContainer.makePermissionAttrs(conditionDelete, 1, base, this);
            setDaoProp(conditionDelete, "conditionDelete", params, null);
            conditionDelete.setAttribute("_model", base);
            conditionDelete.setFactory(factory);
            factory.registerObject(conditionDelete);
        } else {
            this.actions[ActionType.DELETE.getIndex()] = EMPTY_ACTION;
        }
    }

    private void initKeyNames(IEmapModel onlyKey) {
        int count = onlyKey.getItemCount();
        this.keyNames = new String[count];
        for (int i = 0; i < count; i++) {
            this.keyNames[i] = onlyKey.getItem(i).getName();
        }
    }

    private void makeModifyDao(Map<String, Object> params, EternaFactory factory,
            AutoModel modifyModel, AutoModel noneKeyModel, IEmapModel base) {
        EmapUpdate keyUpdate = new EmapUpdate();
        keyUpdate.setName(this.getId().concat(UPDATE_KEY_MODIFY));
        DataModelContainer.makePermissionAttrs(keyUpdate, 1, base, this);
        // The counts are negative and derived from the key count; for example, 2 key columns give
        // paramCount1 -3 and paramCount2 -2.
        params.put(PARAM_COUNT1, (-modifyModel.getKeyCount() - 1));
        params.put(PARAM_COUNT2, (-modifyModel.getKeyCount()));
        setDaoProp(keyUpdate, "keyModify", params, modifyModel);
        keyUpdate.setFactory(factory);
        factory.registerObject(keyUpdate);

        EmapUpdate conditionUpdate = new EmapUpdate();
        conditionUpdate.setName(this.getId().concat(UPDATE_CONDITION_MODIFY));
        DataModelContainer.makePermissionAttrs(conditionUpdate, 1, base, this);
        // The condition modify uses the model without keys and reuses the paramCount values set
        // just above.
        setDaoProp(conditionUpdate, "conditionModify", params, noneKeyModel);
        conditionUpdate.setFactory(factory);
        factory.registerObject(conditionUpdate);
    }

    private void makeAddDao(Map<String, Object> params, EternaFactory factory, AutoModel addModel) {
        EmapUpdate add = new EmapUpdate();
        add.setName(this.getId().concat(UPDATE_VALUE_ADD));
        // One of four templates is chosen by whether big required items and required items exist.
        // For example, 10 items with 2 big required and 3 required give paramCount1 3, paramCount2
        // 4, paramCount3 8, paramCount4 9 and the template add.withBigRequired1.
        boolean withBigRequired = (addModel.getBigRequiredCount() > 0);
        if (withBigRequired) {
            if (addModel.getRequiredCount() > 0) {
                params.put(PARAM_COUNT1, addModel.getRequiredCount());
                params.put(PARAM_COUNT2, (addModel.getRequiredCount() + 1));
                int count3 = (addModel.getItemCount() - addModel.getBigRequiredCount());
                params.put("paramCount3", count3);
                params.put("paramCount4", (count3 + 1));
                setDaoProp(add, "add.withBigRequired1", params, addModel);
            } else {
                // With big required items but no required ones, 10 items with 2 big required give
                // paramCount1 8, paramCount2 9 and add.withBigRequired2.
                int count1 = (addModel.getItemCount() - addModel.getBigRequiredCount());
                params.put(PARAM_COUNT1, count1);
                params.put(PARAM_COUNT2, (count1 + 1));
                setDaoProp(add, "add.withBigRequired2", params, addModel);
            }
        } else {
            if (addModel.getRequiredCount() > 0) {
                params.put(PARAM_COUNT1, addModel.getRequiredCount());
                params.put(PARAM_COUNT2, (addModel.getRequiredCount() + 1));
                setDaoProp(add, "add.withRequired", params, addModel);
            } else {
                // No count params are set here, so any paramCount values already in the map stay
                // as they were.
                setDaoProp(add, "add.noneRequired", params, addModel);
            }
        }
        add.setFactory(factory);
        factory.registerObject(add);
    }

    private void makeQueryDao(Map<String, Object> params, EternaFactory factory,
            AutoModel paramModel, IEmapModel base) {
        factory.registerObject(paramModel);

        String orderCols = (String) base.getAttribute("_queryOrder");
        // Without '_queryOrder', the order entry is only a sub-script slot; otherwise the
        // configured columns are appended after the slot text.
        if (orderCols == null) {
            params.put("order", "#sub[order by $]");
        } else {
            params.put("order", "order by #sub[$, ]" + orderCols);
        }
        EmapQuery paramQuery = new EmapQuery();
        paramQuery.setName(this.getId().concat(QUERY_PARAM));
        // permissionFlag is taken from this query's check alone. With permissions, the
        // row-permission sub-script uses slot 1 and ordering moves to index 2; without them,
        // ordering uses index 1.
        this.permissionFlag = DataModelContainer.makePermissionAttrs(paramQuery, 1, base, this);
        params.put("rowPermission", (this.permissionFlag ? "#sub[and $]" : ""));
        setDaoProp(paramQuery, "paramQuery", params, base);
        // This entity ref for the param model is shared by the param query and the search
        // registered below.
        EntityRefImpl ref = new EntityRefImpl();
        ref.setEntityName(paramModel.getName());
        paramQuery.addEntityRef(ref);
        paramQuery.setOrderIndex((this.permissionFlag ? 2 : 1));
        paramQuery.setFactory(factory);
        factory.registerObject(paramQuery);

        EmapQuery conditionQuery = new EmapQuery();
        conditionQuery.setName(this.getId().concat(QUERY_CONDITION));
        // The condition query's script is set before its permission attributes, its check result
        // is not kept, and its order index is always 2.
        setDaoProp(conditionQuery, "conditionQuery", params, base);
        DataModelContainer.makePermissionAttrs(conditionQuery, 1, base, this);
        conditionQuery.setOrderIndex(2);
        conditionQuery.setFactory(factory);
        factory.registerObject(conditionQuery);
        // A search is built only for ModelImpl or AbstractModel, since those casts give access to
        // setAttribute; it is stored on the model as '_search'.
        if (base instanceof ModelImpl || base instanceof AbstractModel) {
            SearchImpl search = new SearchImpl();
            search.setConditionIndex(1);
            search.setFactory(factory);
            search.setName(this.getId().concat(".search"));
            search.addEntityRef(ref);
            factory.registerObject(search);
            if (base instanceof ModelImpl) {
                ((ModelImpl) base).setAttribute("_search", search);
            } else {
                ((AbstractModel) base).setAttribute("_search", search);
            }
        }
    }

    static boolean makePermissionAttrs(
            Generator g, int subIndex, IEmapModel base, DataModelContainer container) {
        DataInfo baseInfo = (DataInfo) base.getAttribute("_dataInfo");
        RowPermissionAgent agent = (RowPermissionAgent) base.getAttribute("rowPermissionAgent");
        // Permissions apply when any of '_dataInfo', 'rowPermissionAgent' or '_rowPermission' is
        // set. Otherwise g is left untouched and false is returned.
        if (baseInfo == null && agent == null && base.getAttribute("_rowPermission") == null) {
            return false;
        }

        g.setAttribute("rowPermissions", Integer.toString(subIndex));
        // The first dao with permissions fixes container.dataInfo: the model's own DataInfo if
        // present, else one from makeDataInfo. Later daos reuse it until clear resets it.
        DataInfo tmp = container.dataInfo;
        if (tmp == null) {
            tmp = (baseInfo != null ? baseInfo : AbstractModelContainer.makeDataInfo(container));
            container.dataInfo = tmp;
        }

        if (agent != null) {
            g.setAttribute("rowPermissionAgent", agent);
        }
        g.setAttribute("mainDataInfo", tmp);
        return true;
    }

    void setDaoProp(BaseDao dao, String resId, Map<String, Object> params, IEmapModel model) {
        CheckTimeDaoLogger.initDaoLogger(dao, this.app, this.saveLog);
        // The script comes from the template with the given id, filled from the current params.
        dao.setPreparedScript(scriptRes.getRes(resId, params, 0));
        if (model != null) {
            dao.setAttribute("_model", model);
            EntityRefImpl ref = new EntityRefImpl();
            ref.setEntityName(model.getName());
            // Queries receive the entity ref as a reader ref; every other dao receives it as a
            // plain entity ref.
            if ((Object) dao instanceof AbstractQuery) {
                ((AbstractQuery) (Object) dao).addReaderEntityRef(ref);
            } else {
                dao.addEntityRef(ref);
            }
        }
    }

}
