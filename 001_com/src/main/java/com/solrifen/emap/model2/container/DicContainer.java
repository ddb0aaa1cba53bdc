/*
 * Holds dictionary tables read from a configuration resource, parsed with rules from
 * "dic_rules.res". listDic creates every DictionaryTable registered in the factory, and getDic
 * fetches one table by id. load passes the container itself to the loaded configuration.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.biz.dictionary.DictionaryTable;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.Digester;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;

/**
 * 字典容器实现
 */
public class DicContainer extends BaseContainer {

    /**
     * 常量 type
     */
    public static final String TYPE = "dic";

    /**
     * One digester is shared by every instance; it is built once, when the class loads, and
     * returned by getDigester.
     */
    private static Digester digester = createDigester("dic_rules.res");

    /**
     *
     * @param res 配置文件资源
     * @param shareContainer 共享容器
     * @param app 容器所在的app
     */
    public DicContainer(ConfigResource res, FactoryContainer shareContainer, IEmapApp app) {
        // No container id is passed to the base container.
        super(res, app, null, shareContainer, 5000L);
    }

    /**
     * 获取dic字典列
     * @return 字典列
     */
    public DictionaryTable[] listDic() {
        EternaFactory f = getFactory();
        // Each registered name is created through the factory, so the result follows the order of
        // getObjectNames. With no tables, the result is an empty array.
        String[] names = f.getObjectNames(DictionaryTable.class);
        DictionaryTable[] results = new DictionaryTable[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = (DictionaryTable) f.createObject(names[i]);
        }
        return results;
    }

    /**
     * 获取指定ID的dic字典信息
     * @param id 需要字典的ID
     * @return 指定ID的字典信息
     */
    public DictionaryTable getDic(String id) {
        return (DictionaryTable) this.getObject(id);
    }

    @Override
    protected FactoryContainer load() {
        Map<String, Object> attrs = new HashMap<String, Object>();
        // The container places itself under "pageContainer" so the configuration loaded for type
        // "dic" can reach it.
        attrs.put("pageContainer", this);
        return loadFactoryContainer(TYPE, attrs);
    }

    @Override
    public Digester getDigester() {
        return digester;
    }

}
