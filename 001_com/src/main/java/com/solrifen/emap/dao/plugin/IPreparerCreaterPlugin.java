package com.solrifen.emap.dao.plugin;

import com.solrifen.emap.base.platform.IEmapPluginConfig;

/**
 * 准备器生成的插件接口。
 *
 */
public interface IPreparerCreaterPlugin extends IDaoPlugin {

    /**
     * 将传入的数据进行转换，返回转换后的数据。
     *
     * @param value 需要进行转换的数据
     * @param config 保存当前容器的插件配置对象
     * @param <T> 插件配置中使用的数据对象的类型
     * @return 转换后的数据
     */
    <T> Object convertValue(Object value, IEmapPluginConfig<T> config);

    /**
     * 将传入的字串数据进行转换，返回转换后的数据。
     *
     * @param str 需要进行转换的字串数据
     * @param config 保存当前容器的插件配置对象
     * @param <T> 插件配置中使用的数据对象的类型
     * @return 转换后的数据
     */
    <T> Object convertValue(String str, IEmapPluginConfig<T> config);

}
