/*
 * Adapts a result-format plugin to eterna's ResultFormat. Each format call fetches the cached
 * plugin config and hands it to the plugin with the value, row and reader.
 */
package com.solrifen.emap.dao.plugin;

import self.micromagic.eterna.dao.ResultFormat;
import self.micromagic.eterna.dao.ResultReader;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.security.Permission;

/**
 * {@link IResultFormatPlugin}插件的容器，使其满足查询结果格式化的接口。
 *
 */
public class FormatContainer<T> extends AbstractDaoPlugin<T, IResultFormatPlugin> implements ResultFormat {

    public FormatContainer(String[] units, boolean init) {
        super(units, init);
    }
    public Object format(Object obj, ResultRow row, ResultReader reader, Permission permission) {
        PluginConfigImpl<T, IResultFormatPlugin> config = this.get();
        // The permission argument is not forwarded to the plugin.
        return config.getPlugin().format(obj, row, reader, config);
    }

    public boolean useEmptyString() {
        // 固定返回false，因为不需要
        return false;
    }

}
