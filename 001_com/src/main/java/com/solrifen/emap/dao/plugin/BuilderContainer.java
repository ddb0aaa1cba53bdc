/*
 * Adapts a condition-builder plugin to eterna's ConditionBuilder. Each build call fetches the
 * cached plugin config and passes it along, and attributes come from that config's parsed
 * attribute text.
 */
package com.solrifen.emap.dao.plugin;

import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.search.BuilderResult;
import self.micromagic.eterna.search.ConditionBuilder;
import self.micromagic.eterna.search.ConditionProperty;

/**
 * {@link IConditionBuilderPlugin}插件的容器，使其满足查询构造器的接口。
 *
 */
public class BuilderContainer<T> extends AbstractDaoPlugin<T, IConditionBuilderPlugin> implements ConditionBuilder {

    public BuilderContainer(String[] units, boolean init) {
        super(units, init);
    }

    public BuilderResult buildeCondition(String colName, Object value, ConditionProperty cp) {
        PluginConfigImpl<T, IConditionBuilderPlugin> config = this.get();
        // The config is passed so the plugin can read the attributes and any handler stored on it.
        return config.getPlugin().builde(colName, value, cp, config);
    }

    public PreparerCreater getPreparerCreater() {
        // 固定返回null，因为不需要
        return null;
    }

    @Override
    public String getCaption() {
        // The caption is the bean id.
        return this.getName();
    }

    public Object getAttribute(String name) {
        return this.get().getAttribute(name);
    }

    public String[] getAttributeNames() {
        return this.get().getAttributeNames();
    }

}
