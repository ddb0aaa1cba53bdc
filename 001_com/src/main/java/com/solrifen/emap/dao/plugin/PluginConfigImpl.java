/*
 * Holds one plugin instance, its eterna factory, a map of attributes parsed from the name's fourth
 * segment, and a handler the plugin can set. parseAttrs alternates parseOne calls, one for keys
 * ending at ":" and one for values ending at ",". parseEscape turns backslash sequences into
 * literal characters.
 */
package com.solrifen.emap.dao.plugin;

import com.solrifen.emap.base.platform.IEmapPluginConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.StringTool;
import self.micromagic.util.ref.IntegerRef;

public class PluginConfigImpl<T, P extends IDaoPlugin> implements IEmapPluginConfig<T> {

    static final char K_V_SPILT = ':';
    static final char ITEM_SPILT = ',';
    static final char ESCAPE_FLAG = '\\';

    private final EternaFactory factory;
    private final Map<String, String> attrs;
    private final P plugin;
    /**
     * Set through setHandler and null until then.
     */
    private T handler;

    public PluginConfigImpl(P plugin, EternaFactory factory, String attrConfig) {
        this.plugin = plugin;
        this.factory = factory;
        // Empty or null text yields an immutable empty map, so getAttributeNames then returns the
        // empty array.
        if (StringTool.isEmpty(attrConfig)) {
            this.attrs = Collections.emptyMap();
        } else {
            this.attrs = parseAttrs(attrConfig);
        }
    }

    public P getPlugin() {
        return plugin;
    }

    @Override
    public EternaFactory getFactory() {
        return factory;
    }

    @Override
    public String getAttribute(String name) {
        return attrs.get(name);
    }

    @Override
    public String[] getAttributeNames() {
        return this.attrs.isEmpty() ? StringTool.EMPTY_STRING_ARRAY :
                this.attrs.keySet().toArray(new String[attrs.size()]);
    }

    @Override
    public T getHandler() {
        return this.handler;
    }

    @Override
    public void setHandler(T handler) {
        this.handler = handler;
    }

    /**
     * 解析属性配置
     *
     * @param attrConfig 配置项，格式为 Key:Value(,Key:Value)。值为":"或","则需要在前面加转义符"\"。
     * @return Map类型的配置项
     */
    static Map<String, String> parseAttrs(String attrConfig) {
        // Worked example: "a:1,b:x\,y" gives {a=1, b="x,y"}, and after each key and value the
        // index steps over the separator it stopped on.
        Map<String, String> result = new HashMap<String, String>();
        int len = attrConfig.length();
        IntegerRef index = new IntegerRef(0);
        while (true) {
            String key = parseOne(K_V_SPILT, index, attrConfig, len);
            // Stops only when an empty key coincides with the end of the text. An empty key with
            // text left, as in ":v", is stored under "".
            if (StringTool.isEmpty(key) && index.value >= len) {
                break;
            }
            index.value = index.value + 1;
            String value = parseOne(ITEM_SPILT, index, attrConfig, len);
            // A later duplicate key replaces the earlier one. A key with no colon gets "", so "a"
            // gives {a=""}, and a comma before any colon stays in the key.
            result.put(key, value);
            index.value = index.value + 1;
        }
        return result;
    }

    /**
     * 有转义功能的分割单条配置
     *
     * @param endFalg 结束的标志
     * @param index 存储当前解析的位置
     * @param config 配置信息
     * @param len 配置总长度
     * @return 解析的真实值
     */
    static String parseOne(char endFalg, IntegerRef index, String config, int len) {
        int begin = index.value;
        StringBuilder buf = null;
        // end is the exclusive end of the plain run since the last escape. index.value is left on
        // the terminator or on len.
        int end = begin;
        for (int i = begin; i < len; i++) {
            char c = config.charAt(i);
            // 解析到结束标记或结尾就自动跳出
            if (c == endFalg) {
                break;
            }

            // A backslash as the last character is kept as an ordinary character.
            if (c != ESCAPE_FLAG || i + 1 >= len) {
                end = i + 1;
                continue;
            }
            char next = config.charAt(i + 1);
            // The text since begin and the escaped character go into buf, and scanning resumes
            // after the two-character sequence.
            buf = parseEscape(next, buf, config, begin, i);
            begin = i + 2;
            // 循环递增后从转义字符之后的位置继续解析
            i = begin - 1;
            end = begin;
        }

        index.value = end;

        String result;
        if (buf == null) {
            // Guards against begin past len, which occurs when parsing starts beyond the text
            // after a final separator.
            result = begin >= len ? "" : config.substring(begin, end);
        } else {
            buf.append(begin >= len ? "" : config.substring(begin, end));
            result = buf.toString();
        }
        return result;
    }

    /**
     * 转义处理字符
     *
     * @param next 下一个字符
     * @param buf 解析的缓存容器
     * @param config 配置信息
     * @param begin 当前解析的起始位置
     * @param index 转义符的位置
     * @return 解析的缓存容器 - 可能为创建个新的容器
     */
    static StringBuilder parseEscape(char next, StringBuilder buf, String config, int begin, int index) {
        StringBuilder result = buf;
        if (result == null) {
            result = new StringBuilder();
        }
        // Copies the plain run before the backslash, if any.
        if (index > begin) {
            result.append(config.substring(begin, index));
        }
        // n, t, r and b become control characters, and any other character, including ':', ',' and
        // '\', is taken literally.
        switch (next) {
            case 'n':
                result.append('\n');
                break;
            case 't':
                result.append('\t');
                break;
            case 'r':
                result.append('\r');
                break;
            case 'b':
                result.append('\b');
                break;
            default:
                result.append(next);
        }
        return result;
    }

}
