/*
 * Turns a plugin name of the form type/app/beanId[/attributes] into a format, builder or preparer
 * container. findObject builds containers for use. isSingleton builds one without init only to
 * check the name.
 */
package com.solrifen.emap.dao.plugin;

import com.solrifen.emap.base.core.EmapTool;

import org.slf4j.Logger;

import self.micromagic.eterna.digester2.ParseException;
import self.micromagic.eterna.share.ExtObjectFinder;
import self.micromagic.util.StringTool;

public class DaoPluginGenerator implements ExtObjectFinder {

    private static final Logger LOG = EmapTool.getLog();

    @Override
    public Object findObject(String name) {
        return makePluginContainer(name, true);
    }

    @Override
    public Boolean isSingleton(String name) {
        try {
            makePluginContainer(name, false);
            // Reached only when construction succeeded, meaning the name parsed and the app lookup
            // passed.
            return Boolean.TRUE;
        }
        catch (Exception ex) {
            // Any failure, such as a bad name or unknown app, is logged at debug level and
            // reported as null instead of thrown.
            LOG.debug("ignore", ex);
            return null;
        }
    }

    /**
     * 根据配置解析为对应的插件容器
     *
     * @param config 配置，格式为 [预置类型]/[应用名]/[beanId]/[附加属性(可省略)]
     * @param init 是否在当前应用加载该DAO时初始化插件所持有的实例
     * @return 配置对应的插件容器
     */
    private static Object makePluginContainer(String config, boolean init) {
        String[] arr = parseConfig(config);
        // parseConfig returns either four slots or none, so this test rejects names with fewer
        // than three segments.
        if (arr.length >= 3) {
            Object result = null;
            if ("format".equals(arr[0])) {
                result = new FormatContainer(arr, init);
            } else if ("builder".equals(arr[0])) {
                result = new BuilderContainer(arr, init);
            } else if ("preparer".equals(arr[0])) {
                result = new PreparerContainer(arr, init);
            }
            if (result != null) {
                return result;
            }
        }
        // Reached both for short names and for unknown type prefixes.
        throw new ParseException("Wrong plugin name [" + config + "].");
    }

    /**
     * 按"/"将配置拆分为最多4段，前3段不全时返回空数组。
     */
    static String[] parseConfig(String config) {
        String[] arr = new String[4];
        int begin = 0;
        // Only the first three segments are split on "/"; whatever follows the third slash,
        // slashes included, becomes the fourth.
        int count = arr.length - 1;
        for (int i = 0; i < count; i++) {
            int index = config.indexOf('/', begin);
            if (index != -1) {
                arr[i] = config.substring(begin, index);
                begin = index + 1;
            }
            else if (i == count - 1) {
                arr[i] = config.substring(begin);
                begin = -1;
                break;
            } else {
                return StringTool.EMPTY_STRING_ARRAY;
            }
        }
        // begin is -1 when the text ended in the third segment. A trailing slash, as in
        // "format/app/bean/", leaves the fourth slot null.
        if (begin != -1 && begin < config.length()) {
            arr[arr.length - 1] = config.substring(begin);
        }
        return arr;
    }

}
