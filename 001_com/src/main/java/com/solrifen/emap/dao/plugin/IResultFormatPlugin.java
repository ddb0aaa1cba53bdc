package com.solrifen.emap.dao.plugin;

import com.solrifen.emap.base.platform.IEmapPluginConfig;

import self.micromagic.eterna.dao.ResultReader;
import self.micromagic.eterna.dao.ResultRow;

/**
 * 查询结果格式化的插件接口。
 *
 */
public interface IResultFormatPlugin extends IDaoPlugin {

    <T> Object format(Object obj, ResultRow row, ResultReader reader, IEmapPluginConfig<T> config);

}
