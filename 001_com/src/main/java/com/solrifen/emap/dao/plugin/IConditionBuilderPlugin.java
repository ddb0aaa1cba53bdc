package com.solrifen.emap.dao.plugin;

import com.solrifen.emap.base.platform.IEmapPluginConfig;

import self.micromagic.eterna.search.BuilderResult;
import self.micromagic.eterna.search.ConditionProperty;

/**
 * The bean is looked up by beanId in the app's Spring context and receives the container's own
 * plugin config on each call.
 */
public interface IConditionBuilderPlugin extends IDaoPlugin {

    /**
     * 根据构造项建立新的BuilderResult
     * @param colName 构造项的colName
     * @param value 用于构造结果的查询值
     * @param cp 条件构造项
     * @param config 保存当前容器的插件配置对象
     * @param <T> 插件配置中使用的数据对象的类型
     * @return 构造生成的查询值
     */
    <T> BuilderResult builde(String colName, Object value, ConditionProperty cp, IEmapPluginConfig<T> config);

}
