/*
 * Adapts a preparer-creater plugin to eterna's PreparerCreater. The plugin first converts each
 * value through the cached config, then a base creater builds the preparer for the type named by
 * the "type" attribute. initialize must run before createPreparer, since baseCreater is only set
 * there.
 */
package com.solrifen.emap.dao.plugin;

import self.micromagic.eterna.dao.preparer.CreaterManager;
import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.TypeManager;
import self.micromagic.util.StringTool;

/**
 * {@link IPreparerCreaterPlugin}插件的容器，使其满足准备器生成的接口。
 *
 */
public class PreparerContainer<T> extends AbstractDaoPlugin<T, IPreparerCreaterPlugin> implements PreparerCreater {

    private PreparerCreater baseCreater;

    public PreparerContainer(String[] units, boolean init) {
        super(units, init);
    }

    @Override
    public boolean initialize(EternaFactory factory) throws EternaException {
        boolean result = super.initialize(factory);
        if (!result) {
            // On first initialization the base type comes from the "type" attribute, defaulting to
            // TypeManager.getTypeName(1) when that is absent or empty.
            String type = this.get().getAttribute("type");
            if (StringTool.isEmpty(type)) {
                type = TypeManager.getTypeName(1);
            }
            this.baseCreater = CreaterManager.createPreparerCreater(type, null, factory);
        }

        return result;
    }

    /**
     * 生成预添加的Object值
     * @param value 预添加的Object值
     * @return 满足准备值格式的数据
     */
    @Override
    public Object convertValue(Object value) {
        PluginConfigImpl<T, IPreparerCreaterPlugin> config = this.get();
        return config.getPlugin().convertValue(value, config);
    }

    /**
     * 生成预添加的String值
     * @param value 预添加的String值
     * @return 满足准备值格式的数据
     */
    public Object convertValue(String value) {
        PluginConfigImpl<T, IPreparerCreaterPlugin> config = this.get();
        return config.getPlugin().convertValue(value, config);
    }

    /**
     * 设置此创建器的pattern属性，此处不做任何处理
     * @param pattern 用于转换的模式（部分类型无需模式）
     */
    public void setPattern(String pattern) {}

    /**
     * 获取指定名称的附加属性的值，此处固定返回null
     * @param name 属性名
     * @return null
     */
    public Object getAttribute(String name) {
        // Attributes are not exposed through this interface here; they stay readable through
        // get().
        return null;
    }

    @Override
    public ValuePreparer createPreparer(Object value) throws EternaException {
        // The plugin converts first, so the base creater receives the plugin's output rather than
        // the raw value.
        Object v = this.convertValue(value);
        return baseCreater.createPreparer(v);
    }

    public ValuePreparer createPreparer(String value) throws EternaException {
        // The String overload uses the plugin's String conversion before the same base creater.
        Object v = this.convertValue(value);
        return baseCreater.createPreparer(v);
    }

}
