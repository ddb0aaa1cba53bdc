package com.solrifen.emap.dao.plugin;

import com.solrifen.emap.base.platform.IEmapPluginConfig;

/**
 * Dao插件的顶层接口，定义了插件初始化时的统一入口。
 *
 */
public interface IDaoPlugin {

    /**
     * 初始化插件
     *
     * @param config 插件配置
     * @param <T> 插件配置中使用的数据对象的类型
     */
    <T> void initialize(IEmapPluginConfig<T> config);

}
