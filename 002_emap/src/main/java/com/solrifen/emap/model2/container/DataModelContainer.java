/*
 * Builds and serves the generated data access for one data model. On initialize it reads the main
 * model from the factory and has AutoModel derive add, modify, key-only, non-key and parameter
 * models. It then registers a parameter query, a condition query, an optional search, and key- and
 * condition-based add, modify and delete updates, each with SQL rendered from script.res templates
 * and one shared parameter map. Callers get actions through getAction, getQueryAction or
 * getUpdateAction, which cache them in a slot array indexed by ActionType. Slots for operations
 * the model cannot support hold a shared EmptyAction marker. Update listeners are kept in a list
 * so each load re-attaches them to the newly registered updates, and clear drops the cached
 * actions and row-permission data.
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

/** 数据模型的容器类. */
public class DataModelContainer extends AbstractModelContainer {

    private static final Logger LOG = EmapTool.createSlf4jLogger();

    /** 数据模型容器的元素类型. */
    public static final String TYPE = "dataModel";

    /** 用于控制是否需要记录SQL日志的标记. */
    public static final String SAVE_LOG_FLAG = "_saveLog";
    /** 根据参数查询的语句名称后缀. */
    public static final String QUERY_PARAM = ".param.query";
    /** 根据条件查询的语句名称后缀. */
    public static final String QUERY_CONDITION = ".condition.query";
    /** 新增语句模型的名称. */
    public static final String UPDATE_VALUE_ADD = ".value.add";
    /** 用于根据主键修改数据的语句对应的模型的名称. */
    public static final String UPDATE_KEY_MODIFY = ".key.modify";
    /** 用于根据条件修改数据的语句对应的模型的名称. */
    public static final String UPDATE_CONDITION_MODIFY = ".condition.modify";
    /** 用于根据主键删除数据的语句对应的模型的名称. */
    public static final String UPDATE_KEY_DELETE = ".key.delete";
    /** 用于根据条件删除数据的语句对应的模型的名称. */
    public static final String UPDATE_CONDITION_DELETE = ".condition.delete";

    /**
     * Keys in the template parameter map that hold the numeric counts makeAddDao and makeModifyDao
     * compute before the add and modify scripts are rendered.
     */
    private static final String PARAM_COUNT1 = "paramCount1";
    private static final String PARAM_COUNT2 = "paramCount2";

    /**
     * Shared marker put in an action slot when the model lacks the columns for that operation;
     * getUpdateAction turns it into a warning and null, or into an EternaException.
     */
    @SuppressWarnings("rawtypes")
    private static final IEmapAction EMPTY_ACTION = new EmptyAction();

    /**
     * 用于管理不同的<code>ActionType</code>的Action实例.
     */
    private final IEmapAction<?>[] actions = new IEmapAction[6];
    /**
     * 用于存放数据模型的监听器. <br>
     * 重新加载时会将这些监听器注册给新的update语句.
     */
    private final List<IDaoListener> daoListeners = new ArrayList<IDaoListener>(2);

    /**
     * Names of the key-only model's items in item order; set only when that model exists,
     * otherwise left null.
     */
    private String[] keyNames;
    /**
     * Read from the main model's _saveLog attribute before any statement is built, then passed to
     * every DAO logger in setDaoProp.
     */
    private boolean saveLog;
    /**
     * True when the parameter query received row-permission attributes; it also decides whether
     * that query's script gets the rowPermission fragment and which sub-slot its order clause
     * uses.
     */
    private boolean permissionFlag;
    /**
     * Row-permission data shared by the statements of this model; filled by the first
     * makePermissionAttrs call that needs it and reset by clear.
     */
    private DataInfo dataInfo;

    /**
     * Template source for every statement script, loaded once per class from script.res next to
     * IEmapModel.
     */
    private static ResManager scriptRes;

    static {
        // A load failure is only logged, so the class still initializes and later script lookups
        // in setDaoProp run against whatever state scriptRes was left in.
        try {
            scriptRes = new ResManager();
            scriptRes.load(IEmapModel.class.getResourceAsStream("script.res"));
        } catch (Exception ex) {
            LOG.error("Error in init script res.", ex);
        }
    }

    public DataModelContainer(ConfigResource res,
            FactoryContainer shareContainer, IEmapApp app) {
        super(res, app, null, shareContainer);
    }

    protected DataModelContainer(ConfigResource res, IEmapApp app, String id) {
        // Unlike the public constructor, this one takes an explicit id and always uses the global
        // container from ContainerManager as the shared container.
        super(res, app, id, ContainerManager.getGlobalContainer());
    }

    /**
     * Reflects only the parameter query's permission check made during initialize; false until
     * that has run.
     */
    public boolean hasPermission() {
        return this.permissionFlag;
    }

    @SuppressWarnings("unchecked")
    public <T> IEmapAction<T> getAction(Class<?> rowType, ActionType actionType) {
        return getAction(rowType, actionType, false);
    }

    @SuppressWarnings("unchecked")
    public <T> IEmapAction<T> getAction(Class<?> rowType, ActionType actionType,
            boolean needThrow) {
        if (actionType == null) {
            throw new NullPointerException("The param actionType can't be null.");
        }
        IEmapAction<?> result;
        // QUERY and GET both take the query path with the given row type; needThrow only matters
        // for update actions.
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

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> IDataModelQueryAction<T> getQueryAction(Class<T> rowType, ActionType actionType) {
        // A concrete non-Map row type gets a fresh, uncached action on every call; only null or
        // Map rows share the cached slot.
        if (rowType != null && rowType != Map.class) {
            return new DataModelQueryActionImpl<T>(this, actionType, rowType);
        }
        IEmapAction<?> action = actions[actionType.getIndex()];
        if (action == null) {
            action = new DataModelQueryActionImpl(this, actionType, Map.class);
            actions[actionType.getIndex()] = action;
        }
        return (IDataModelQueryAction<T>) action;
    }

    public IDataModelUpdateAction getUpdateAction(ActionType actionType) {
        return getUpdateAction(actionType, false);
    }

    public IDataModelUpdateAction getUpdateAction(ActionType actionType,
            boolean needThrow) {
        // QUERY has no update form; other types, including unsupported ones, go through the slot
        // lookup below.
        if (actionType == null || actionType == ActionType.QUERY) {
            throw new IllegalArgumentException(
                    "The param actionType can't be [" + actionType + "].");
        }
        Object o = actions[actionType.getIndex()];
        // An empty slot is filled lazily with a new update action that stays cached until clear.
        if (o == null) {
            o = new DataModelUpdateActionImpl(this, actionType);
            actions[actionType.getIndex()] = (IEmapAction<?>) o;
        } else if (o == EMPTY_ACTION) {
            // The slot was marked unsupported by initAutoModelAndDao, e.g. DELETE when no key-only
            // model was produced.
            String msg = "The app [" + getAppName()
                    + "]'s data model [" + getId() + "] hasn't "
                    + actionType + " action, maybe it hasn't key column.";
            // With needThrow false the caller receives null and must check for it.
            if (needThrow) {
                throw new EternaException(msg);
            } else {
                LOG.warn(msg);
                return null;
            }
        }
        return (IDataModelUpdateAction) o;
    }

    @SuppressWarnings("unchecked")
    public void registerUpdateListener(IDaoListener daoListener) {
        // 将监听器注册给当前已经存在的update语句
        registerUpdateListener0(getFactory(), Collections.singletonList(daoListener));
        // This list is what load replays onto each newly loaded factory, so a listener registered
        // now is attached again after reloads.
        synchronized (this.daoListeners) {
            if (!this.daoListeners.isEmpty()) {
                // 将相同的监听器移除，这样可以保证后加载的监听器
                // 在监听器链中的位置会后移
                this.daoListeners.remove(daoListener);
            }
            this.daoListeners.add(daoListener);
        }
    }

    private void registerUpdateListener0(EternaFactory factory, List<IDaoListener> daoListeners) {
        // Each update is fetched by name through createObject, and every given listener is
        // attached to it in list order.
        String[] names = factory.getObjectNames(EmapUpdate.class);
        for (int i = 0; i < names.length; i++) {
            EmapUpdate update = (EmapUpdate) factory.createObject(names[i]);
            for (IDaoListener daoListener : daoListeners) {
                DaoTool.registerDaoListener(update, daoListener);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected FactoryContainer load() {
        // A freshly loaded container holds newly built updates without listeners, so the stored
        // ones are replayed; the lock keeps the list steady while it is iterated.
        FactoryContainer container = loadFactoryContainer(TYPE, null);
        EternaFactory factory = (EternaFactory) container.getFactory();
        synchronized (this.daoListeners) {
            registerUpdateListener0(factory, this.daoListeners);
        }
        return container;
    }

    public boolean initialize(EternaFactory factory) throws EternaException {
        // Exposes the app's data source id to the factory as the _ds attribute.
        factory.setAttribute("_ds", this.app.getDataSourceId());

        // The main model is the factory object named by this container's id; ModelImpl instances
        // get a back reference as _mainDataModel.
        IEmapModel model = (IEmapModel) factory.createObject(this.getId());
        if (model instanceof ModelImpl) {
            ((ModelImpl) model).setAttribute("_mainDataModel", this);
        }

        this.initAutoModelAndDao(model, TYPE, factory);
        return false;
    }

    public void clear() {
        super.clear();
        // Clearing the slots also drops the EMPTY_ACTION markers, so they return only when
        // initialize runs again; dataInfo is reset so the next makePermissionAttrs recomputes it.
        Arrays.fill(this.actions, null);
        this.dataInfo = null;
    }

    /**
     * Null when the model produced no key-only model.
     */
    public String[] getKeyNames() {
        return this.keyNames;
    }

    protected void initAutoModelAndDao(IEmapModel base, String type, EternaFactory factory) {
        // One map is shared by all templates built below, so keys set for one statement, such as
        // paramCount1 and paramCount2, are still present when later statements are rendered.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("table", ScriptParser.checkNameForQuote(AutoModel.getTableName(base)));
        // Must be read before any setDaoProp call, because that method passes saveLog to each DAO
        // logger.
        this.saveLog = BooleanConverter.toBoolean(base.getAttribute(SAVE_LOG_FLAG));
        ObjectRef paramModel = new ObjectRef();
        ObjectRef addModel = new ObjectRef();
        ObjectRef modifyModel = new ObjectRef();
        ObjectRef onlyKey = new ObjectRef();
        ObjectRef noneKeyModel = new ObjectRef();
        // The refs are filled by makeModels; a null result checked below marks the matching
        // operation as unsupported.
        AutoModel.makeModels(base, addModel, modifyModel, onlyKey, noneKeyModel, paramModel, type);

        // 注册param的查询语句
        this.makeQueryDao(params, factory, (AutoModel) paramModel.getObject(), base);
        // 注册add的数据库操作
        if (addModel.getObject() != null) {
            factory.registerObject(addModel.getObject());
            this.makeAddDao(params, factory, (AutoModel) addModel.getObject());
        } else {
            // No add model, so ADD is marked unsupported.
            this.actions[ActionType.ADD.getIndex()] = EMPTY_ACTION;
        }
        // 注册modify的数据库操作
        if (modifyModel.getObject() != null) {
            factory.registerObject(modifyModel.getObject());
            factory.registerObject(noneKeyModel.getObject());
            this.makeModifyDao(params, factory, (AutoModel) modifyModel.getObject(),
                    (AutoModel) noneKeyModel.getObject(), base);
        } else {
            // Without a modify model both MODIFY and SAVE are marked unsupported.
            this.actions[ActionType.MODIFY.getIndex()] = EMPTY_ACTION;
            this.actions[ActionType.SAVE.getIndex()] = EMPTY_ACTION;
        }
        // 注册delete的数据库操作
        if (onlyKey.getObject() != null) {
            // Key names come from the key-only model, so getKeyNames stays null when delete is
            // unsupported.
            this.initKeyNames((AutoModel) onlyKey.getObject());
            factory.registerObject(onlyKey.getObject());
            // 根据主键删除
            EmapUpdate keyDelete = new EmapUpdate();
            keyDelete.setName(this.getId().concat(UPDATE_KEY_DELETE));
            // Permission attributes use sub-slot 1, as for every statement built here.
            makePermissionAttrs(keyDelete, 1, base, this);
            this.setDaoProp(keyDelete, "keyDelete", params, (AutoModel) onlyKey.getObject());
            keyDelete.setFactory(factory);
            factory.registerObject(keyDelete);

            // 根据条件删除
            EmapUpdate conditionDelete = new EmapUpdate();
            conditionDelete.setName(this.getId().concat(UPDATE_CONDITION_DELETE));
            makePermissionAttrs(conditionDelete, 1, base, this);
            // The condition delete gets no generated model from setDaoProp; instead the base model
            // is attached as _model directly.
            this.setDaoProp(conditionDelete, "conditionDelete", params, null);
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
        // 根据主键修改
        EmapUpdate keyUpdate = new EmapUpdate();
        keyUpdate.setName(this.getId().concat(UPDATE_KEY_MODIFY));
        makePermissionAttrs(keyUpdate, 1, base, this);
        // Worked example: one key column gives paramCount1 = -2 and paramCount2 = -1; two key
        // columns give -3 and -2. These overwrite any counts the add statement left in the shared
        // map.
        params.put(PARAM_COUNT1, - modifyModel.getKeyCount() - 1);
        params.put(PARAM_COUNT2, - modifyModel.getKeyCount());
        this.setDaoProp(keyUpdate, "keyModify", params, modifyModel);
        keyUpdate.setFactory(factory);
        factory.registerObject(keyUpdate);

        // 根据条件修改
        EmapUpdate conditionUpdate = new EmapUpdate();
        conditionUpdate.setName(this.getId().concat(UPDATE_CONDITION_MODIFY));
        makePermissionAttrs(conditionUpdate, 1, base, this);
        // The condition update binds the non-key model, while the key update above binds the full
        // modify model.
        this.setDaoProp(conditionUpdate, "conditionModify", params, noneKeyModel);
        conditionUpdate.setFactory(factory);
        factory.registerObject(conditionUpdate);
    }

    private void makeAddDao(Map<String, Object> params, EternaFactory factory,
            AutoModel addModel) {
        EmapUpdate add = new EmapUpdate();
        add.setName(this.getId().concat(UPDATE_VALUE_ADD));
        // One of four templates is chosen by the required counts. Example: 10 items, 3 required
        // and 2 big required give 3, 4, 8 and 9 with add.withBigRequired1; 10 items, 0 required
        // and 2 big required give 8 and 9 with add.withBigRequired2; 3 required and no big ones
        // give 3 and 4 with add.withRequired.
        if (addModel.getBigRequiredCount() > 0) {
            // 存在大字段的必填项
            if (addModel.getRequiredCount() > 0) {
                // 存在同时有大字段和普通的必填项
                params.put(PARAM_COUNT1, addModel.getRequiredCount());
                params.put(PARAM_COUNT2, addModel.getRequiredCount() + 1);
                int count3 = addModel.getItemCount() - addModel.getBigRequiredCount();
                params.put("paramCount3", count3);
                params.put("paramCount4", count3 + 1);
                this.setDaoProp(add, "add.withBigRequired1", params, addModel);
            } else {
                // 只有大字段的必填项
                int count1 = addModel.getItemCount() - addModel.getBigRequiredCount();
                params.put(PARAM_COUNT1, count1);
                params.put(PARAM_COUNT2, count1 + 1);
                this.setDaoProp(add, "add.withBigRequired2", params, addModel);
            }
        } else if (addModel.getRequiredCount() > 0) {
            // 存在必填项
            params.put(PARAM_COUNT1, addModel.getRequiredCount());
            params.put(PARAM_COUNT2, addModel.getRequiredCount() + 1);
            this.setDaoProp(add, "add.withRequired", params, addModel);
        } else {
            // 没有任何要求
            this.setDaoProp(add, "add.noneRequired", params, addModel);
        }
        add.setFactory(factory);
        factory.registerObject(add);
    }

    private void makeQueryDao(Map<String, Object> params, EternaFactory factory,
            AutoModel paramModel, IEmapModel base) {
        // The parameter model is registered first; the query and search below refer to it by name
        // through the shared entity ref.
        factory.registerObject(paramModel);
        String orderCols = (String) base.getAttribute("_queryOrder");
        // Without _queryOrder the order clause is only a substitution slot; with it the slot comes
        // before the configured columns, e.g. columns name give order by #sub[$, ]name.
        if (orderCols == null) {
            params.put("order", "#sub[order by $]");
        } else {
            params.put("order", "order by #sub[$, ]" + orderCols);
        }
        EmapQuery paramQuery = new EmapQuery();
        paramQuery.setName(this.getId().concat(QUERY_PARAM));
        // Only this first permission check sets permissionFlag, and it may fill the shared
        // dataInfo that later statements reuse.
        this.permissionFlag = makePermissionAttrs(paramQuery, 1, base, this);
        params.put("rowPermission", this.permissionFlag ? "#sub[and $]" : "");
        this.setDaoProp(paramQuery, "paramQuery", params, base);
        EntityRefImpl ref = new EntityRefImpl();
        ref.setEntityName(paramModel.getName());
        paramQuery.addEntityRef(ref);
        // With row permissions the permission fragment takes sub-slot 1, so the order slot moves
        // to 2.
        paramQuery.setOrderIndex(this.permissionFlag ? 2 : 1);
        paramQuery.setFactory(factory);
        factory.registerObject(paramQuery);
        EmapQuery conditionQuery = new EmapQuery();
        conditionQuery.setName(this.getId().concat(QUERY_CONDITION));
        // The condition query is rendered with the same params, including the rowPermission value
        // chosen for the parameter query, and its order slot is fixed at 2.
        this.setDaoProp(conditionQuery, "conditionQuery", params, base);
        makePermissionAttrs(conditionQuery, 1, base, this);
        conditionQuery.setOrderIndex(2);
        conditionQuery.setFactory(factory);
        factory.registerObject(conditionQuery);

        if (base instanceof ModelImpl || base instanceof AbstractModel) {
            // 当前model是ModelImpl或是AbstractModel, 那么进行search的建立
            // 其他model不生成search
            SearchImpl search = new SearchImpl();
            // The search uses sub-slot 1 for its condition and shares the parameter model's entity
            // ref.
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

    static boolean makePermissionAttrs(Generator generator, int subIndex,
            IEmapModel base, DataModelContainer container) {
        // Returns false without touching the generator when the base model has none of _dataInfo,
        // rowPermissionAgent and _rowPermission.
        DataInfo baseInfo = (DataInfo) base.getAttribute("_dataInfo");
        RowPermissionAgent agent = (RowPermissionAgent) base.getAttribute("rowPermissionAgent");
        if (baseInfo == null && agent == null
                && base.getAttribute("_rowPermission") == null) {
            return false;
        }
        // subIndex names the script sub-slot that carries the row-permission condition; every
        // caller here passes 1.
        generator.setAttribute("rowPermissions", Integer.toString(subIndex));
        DataInfo tmp = container.dataInfo;
        // First use takes the model's own DataInfo or builds one with makeDataInfo, then caches it
        // on the container so all statements share one instance until clear.
        if (tmp == null) {
            tmp = (baseInfo != null ? baseInfo : makeDataInfo(container));
            container.dataInfo = tmp;
        }
        if (agent != null) {
            generator.setAttribute("rowPermissionAgent", agent);
        }
        generator.setAttribute("mainDataInfo", tmp);
        return true;
    }

    void setDaoProp(BaseDao dao, String resId, Map<String, Object> params, IEmapModel model) {
        // Logger setup reads the saveLog flag, so initAutoModelAndDao must set that flag first.
        CheckTimeDaoLogger.initDaoLogger(dao, this.app, this.saveLog);
        // The script is the resource entry resId rendered with the params gathered so far.
        dao.setPreparedScript(scriptRes.getRes(resId, params, 0));
        if (model != null) {
            dao.setAttribute("_model", model);
            EntityRefImpl ref = new EntityRefImpl();
            ref.setEntityName(model.getName());
            // Queries register the model as a reader entity; other DAOs get it as an ordinary
            // entity ref.
            if (dao instanceof AbstractQuery) {
                ((AbstractQuery) dao).addReaderEntityRef(ref);
            } else {
                dao.addEntityRef(ref);
            }
        }
    }

}
