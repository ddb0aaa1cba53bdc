/*
 * Query action described by configured settings: per-database DAO ids, a total count mode, model
 * references and a fixed permission flag. It also acts as its own creator: create returns this for
 * map-like row types and otherwise a copy with the requested row type. The DAO and the models are
 * looked up through the container, which a configured instance receives only from create.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.QueryResult;
import com.solrifen.emap.model2.container.ActionContainer;

import java.util.Map;

import self.micromagic.eterna.dao.Query;

class QueryActionImpl<T> extends AbstractQueryAction<T> implements IActionCreater {

    private int totalCountType;
    private DaoIdInfo idInfo;
    private String actionId;
    private String paramModelRef;
    private String resultModelRef;
    private boolean permissionFlag;
    private ActionContainer container;

    QueryActionImpl(DaoIdInfo idInfo, int totalCountType,
            String actionId, String paramModelRef, String resultModelRef, boolean permissionFlag) {
        // Rows of the configured action are maps.
        super((Class) Map.class);
        this.idInfo = idInfo;
        this.totalCountType = totalCountType;
        this.actionId = actionId;
        this.paramModelRef = paramModelRef;
        this.resultModelRef = resultModelRef;
        this.permissionFlag = permissionFlag;
    }

    private QueryActionImpl(ActionContainer container, Class<T> rowType) {
        super(rowType);
        this.container = container;
    }

    @Override
    public boolean hasPermission() {
        return permissionFlag;
    }

    @Override
    public IEmapModel getModel() {
        // Models are looked up by reference name on the container on each call.
        return (IEmapModel) container.getObject(resultModelRef);
    }

    @Override
    public IEmapModel getConditionModel() {
        return paramModelRef == null ? null
                : (IEmapModel) container.getObject(paramModelRef);
    }

    @Override
    public boolean isQuery() {
        return true;
    }

    @Override
    protected Query getQuery(DaoParam param) {
        // The DAO id depends on the param's data source (see DaoIdInfo), and the configured total
        // count mode is set on every query fetched.
        Query query = (Query) container.getObject(idInfo.getDaoId(param));
        query.setTotalCountModel(totalCountType);
        return query;
    }

    @Override
    protected boolean isGetType() {
        return false;
    }

    @Override
    public String getId() {
        return actionId;
    }

    @Override
    public <R> IEmapAction<R> create(ActionContainer container, Class<?> type) {
        // Null, Map or QueryResult return this instance, and only the first container passed in is
        // kept.
        if (type == null || type == Map.class || type == QueryResult.class) {
            if (this.container == null) {
                this.container = container;
            }
            return (IEmapAction) this;
        }

        // Any other row type gets a new instance bound to the given container, with that class as
        // its row type and the same DaoIdInfo and settings.
        QueryActionImpl<T> r = new QueryActionImpl<T>(container, (Class<T>) type);
        r.idInfo = this.idInfo;
        r.actionId = this.actionId;
        r.paramModelRef = this.paramModelRef;
        r.resultModelRef = this.resultModelRef;
        r.permissionFlag = this.permissionFlag;
        r.totalCountType = this.totalCountType;
        return (IEmapAction) r;
    }

}
