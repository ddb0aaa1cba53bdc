/*
 * Query action built from a data model container for one ActionType. The constructor derives the
 * DAO ids by appending the type's suffixes to the container id. getQuery hands those ids to
 * BaseAction.getDao, which picks the condition DAO when the param carries a condition. The
 * condition overloads put the condition string and its values into sub script 1 of a new DaoParam
 * and reuse the DaoParam forms of executeQuery and totalCount.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.dao.SubScript;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.QueryResult;
import com.solrifen.emap.model2.container.AbstractModelContainer;
import com.solrifen.emap.model2.container.DataModelContainer;

import java.util.List;

import self.micromagic.eterna.dao.Query;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

/**
 * 数据模型提供的查询动作的实现
 */
public class DataModelQueryActionImpl<T> extends AbstractQueryAction<T>
        implements IDataModelQueryAction<T> {

    private final DataModelContainer container;

    private final String id;
    /**
     * 按照参数进行查询的dao id
     */
    private final int paramQueryId;
    /**
     * 按照条件进行查询的dao id, -1表示没有条件查询的方式
     */
    private final int conditionQueryId;

    /**
     * 当前的动作类型
     */
    private final ActionType actionType;

    public DataModelQueryActionImpl(DataModelContainer container, ActionType type,
            Class<T> rowType) {
        super(rowType);
        this.container = container;
        // The id is the container id, a colon and the type's string form; it is the name shown in
        // error messages.
        this.id = container.getId() + ":" + type;

        EternaFactory f = container.getFactory();
        // The DAO name is the container id followed by type.suffix1. A null suffix2 means the type
        // has no condition form, recorded as -1.
        paramQueryId = f.findObjectId(container.getId().concat(type.suffix1));
        this.actionType = type;
        conditionQueryId = type.suffix2 == null ? -1
                : f.findObjectId(container.getId().concat(type.suffix2));
    }

    @Override
    public AbstractModelContainer getContainer() {
        return container;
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
    protected Query getQuery(DaoParam param) {
        Query q = this.getDao(param, container, paramQueryId, conditionQueryId, false);
        // A page size of exactly 1000 or 1 switches off the total count; any other size, say 20,
        // makes the query also count the total rows.
        int pageSize = param.getPageSize();
        if (pageSize == 1000 || pageSize == 1) {
            q.setTotalCountModel(DaoParam.TOTAL_COUNT_MODEL_NONE);
        } else {
            q.setTotalCountModel(DaoParam.TOTAL_COUNT_MODEL_COUNT);
        }
        return q;
    }

    @Override
    protected boolean isGetType() {
        return this.actionType == ActionType.GET;
    }

    /**
     * 用条件查询
     */
    @Override
    public QueryResult<T> executeQuery(String condition, List<?> params) {
        // Checked here so that a type without a condition DAO fails before any DaoParam is built.
        if (this.conditionQueryId == -1) {
            throw new EternaException("Can't execute action ["
                    + id + "] with condition.");
        }
        DaoParam p = new DaoParam();
        p.setSubScript(1, new SubScript(condition, params));
        return this.executeQuery(p);
    }

    /**
     * 统计满足条件的数据总数
     */
    @Override
    public long totalCount(String condition, List<?> params) {
        // Builds the same sub script 1 as the condition query, then counts through the DaoParam
        // overload.
        DaoParam p = new DaoParam();
        p.setSubScript(1, new SubScript(condition, params));
        return this.totalCount(p);
    }

    @Override
    public IEmapModel getModel() {
        return this.container.getModel();
    }

    @Override
    public IEmapModel getConditionModel() {
        // The condition model is the same container model that serves as the result model.
        return this.container.getModel();
    }

    @Override
    public boolean isQuery() {
        return true;
    }

}
