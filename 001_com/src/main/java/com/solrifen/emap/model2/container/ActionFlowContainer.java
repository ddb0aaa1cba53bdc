/*
 * Holds an action-flow configuration and hands out actions by row class. For a null or Object row
 * type, createAction returns the main object itself. For any other type, the main object, as an
 * IActionCreater, builds an action once per type and that action is cached. QueryResult is mapped
 * to Map, so both share one cached action. Loading gives this container and a model finder to the
 * 'actionFlow' factory loader, which parses with a digester shared by all instances.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.QueryResult;
import com.solrifen.emap.model2.action.IActionCreater;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.cg.ClassKeyCache;
import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.Digester;
import self.micromagic.eterna.share.FactoryContainer;

/**
 * 数据动作的流程配置的容器。
 */
public class ActionFlowContainer extends ActionContainer {

    /**
     * 构造ActionFlowContainer.
     *
     * @param res   所使用的配置文件资源
     * @param shareContainer    包含的共享信息容器
     * @param app   所属的应用系统
     */
    public ActionFlowContainer(ConfigResource res, FactoryContainer shareContainer, IEmapApp app) {
        super(res, shareContainer, app);
    }

    /**
     * 动作的类型定义.
     */
    public static final String TYPE = "actionFlow";

    /**
     * 基于行类型的动作缓存container.
     */
    private ClassKeyCache actionCache;

    @SuppressWarnings("unchecked")
    public <T> IEmapAction<T> createAction(Class<?> rowType) {
        if (rowType == null || rowType == Object.class) {
            return (IEmapAction<T>) getMainObj();
        }
        Class<?> tmpType = (rowType == QueryResult.class ? Map.class : rowType);
        IEmapAction<T> action;
        // Locking on this makes the lazy cache creation and the check-then-create step run once
        // per type, even with concurrent callers.
        synchronized (this) {
            if (actionCache == null) {
                actionCache = ClassKeyCache.getInstance();
            }
            Object tmp = actionCache.getProperty(tmpType);
            if (tmp == null) {
                IActionCreater creater = (IActionCreater) getMainObj();
                // The cache key is tmpType, not rowType, so a QueryResult request stores and
                // reuses the Map action.
                tmp = creater.create(this, tmpType);
                actionCache.setProperty(tmpType, tmp);
            }
            action = (IEmapAction<T>) tmp;
        }
        return action;
    }

    protected FactoryContainer load() {
        Map<String, Object> attrs = new HashMap<String, Object>();
        // The configuration sees this container under the attribute 'actionFlowContainer', next to
        // whatever initModelFinder adds.
        attrs.put("actionFlowContainer", this);
        BizModelContainer.initModelFinder(attrs, this);
        return loadFactoryContainer("actionFlow", attrs);
    }

    /**
     * 配置文件使用的digester.
     */
    private static Digester digester = createDigester("actionFlow_rules.res");

    public Digester getDigester() {
        return digester;
    }

}
