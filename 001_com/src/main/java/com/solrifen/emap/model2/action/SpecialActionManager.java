/*
 * Chooses a replacement action by database. addAction records a database name to action name
 * mapping, and init picks the entry for the database of the factory's app. init then drops the
 * map, so every addAction has to come before it. init returns this when an action name was found
 * and null otherwise, and only a non-null result may be used for create.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.dao.ds.InitialDataSource;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.container.ActionContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppContext;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.StringTool;

/**
 * 特殊动作的管理器
 */
class SpecialActionManager {

    private IEmapAppContext context;
    private Map<String, String> actions = new HashMap<String, String>();
    private String actionName;

    public SpecialActionManager() {
    }

    public SpecialActionManager init(EternaFactory factory) {
        IEmapApp app = (IEmapApp) factory.getFactoryContainer()
                .getAttribute("_app");
        String dbName = InitialDataSource.getDataBaseName(app.getDataSourceId());
        actionName = actions.get(dbName);
        actions = null;
        SpecialActionManager result = null;
        if (!StringTool.isEmpty(actionName)) {
            context = app.getAppContext();
            result = this;
        }
        return result;
    }

    public <T> IEmapAction<T> create(Class<?> type) {
        // The action container is looked up from the app context on each call, and the row type is
        // passed on to it.
        ActionContainer container = context.getAction(actionName);
        return container.createAction(type);
    }

    public void addAction(String dbName, String action) {
        actions.put(dbName, action);
    }

}
