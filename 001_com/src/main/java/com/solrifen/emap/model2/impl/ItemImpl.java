/*
 * A model field that finishes its own configuration in initialize, running at most once per
 * instance. It requires a type to be set, expands a "dic" attribute into a lookup url, dictionary
 * info and a show name, and attaches a shared parameter generator when a default value exists
 * (otherwise it drops forceDefault). It resolves "${" placeholders in the foreign name, and in the
 * caption via setCaption, through the current app's configuration. It then converts attribute
 * types, removes empty values of listed attributes, notifies ModelImpl's attribute listeners for
 * each attribute, and sets up permissions only when a permission set exists. The key, required,
 * data size and security flags are read from attributes.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.biz.platform.DicInfo;
import com.solrifen.emap.dao.EmapParamGenerator;
import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.dao.Entity;
import self.micromagic.eterna.dao.impl.EntityItemGenerator;
import self.micromagic.eterna.digester2.ParseException;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.StringTool;

/**
 * 字段实现类
 */
public class ItemImpl extends EntityItemGenerator implements IEmapItem {

    /**
     * Suffix for generated show names; isAutoShowName uses it to tell generated names from custom
     * ones.
     */
    public static final String SHOW_NAME_SUFFIX =  "_DISPLAY";
    /**
     * 用于识别可配置的前缀
     */
    private static final String DYNAMIC_PART_PREFIX = "${";
    private static final String DIC_NAME = "dic";
    /**
     * 使用默认参数生成器
     */
    private static EmapParamGenerator paramGenerator = new EmapParamGenerator();
    /**
     * 需要检查其为空的属性
     */
    private static final String[] CHECK_EMPTY_NAMES = {"pattern", "format", "builder",
            "builderList", "prepare", };

    @Override
    public void initialize(Entity entity) throws EternaException {
        // The flag is set before any work is done, so repeated calls return at once.
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        // A type of -1 means no type was ever set for this item.
        if (this.getType() == -1) {
            throw new ParseException("The item [" + this.getName() + "]'s type not setted. Maybe "
                    + "the base item has bean deleted.");
        }
        // 处理dic字段
        String dicId = (String) this.getAttribute(DIC_NAME);
        // An empty "dic" value still reaches checkDictionary, which treats it as removing the
        // dictionary.
        if (dicId != null) {
            this.checkDictionary(dicId);
        }

        // 有默认值时设置参数生成器，否则去除强制默认值的设置
        if (!StringTool.isEmpty((Object) this.getAttribute("defaultValue"))) {
            // One generator instance is shared by every item that has a non-empty default value.
            this.setAttribute("parameter.generator", paramGenerator);
        } else {
            this.removeAttribute("forceDefault");
        }

        // 动态处理foreignName中的可配置部分
        String foreignName = (String) this.getAttribute("foreignName");
        // Resolution runs only when the value contains "${", and it needs a current app to be
        // available.
        if (!StringTool.isEmpty(foreignName) && foreignName.indexOf(DYNAMIC_PART_PREFIX) != -1) {
            IEmapApp app = AppManager.currentApp();
            this.setAttribute("foreignName", app.getConfig().resolveDynamicPropnames(foreignName));
        }
        // Types are converted before empty attributes are removed and before listeners fire, so
        // listeners see the converted values.
        this.attributes.convertType(entity.getFactory(), "item");
        this.checkEmptyAttrs(entity.getFactory());

        // 通知各属性的监听器
        for (String n : this.attributes.getAttributeNames()) {
            ModelImpl.fireIncludeAttr(n, this.attributes.getAttribute(n), this.attributes);
        }
        this.initPermissionSet(entity.getFactory());
    }

    /**
     * 处理指定的字典信息
     * @param dicId 字典ID
     */
    private void checkDictionary(String dicId) {
        // 如果url为空，将会自动生成url
        boolean removeDic = StringTool.isEmpty(dicId);
        String url = (String) this.getAttribute("web.url");
        // Only an empty url, or one already under "/code/", is regenerated; a custom url is kept.
        // For dicId "sex", the url becomes "/code/sex.do".
        if (StringTool.isEmpty(url) || url.startsWith("/code/")) {
            if (removeDic) {
                this.removeAttribute("web.url");
            } else {
                url = "/code/".concat(dicId.concat(".do"));
                this.setAttribute("web.url", url);
            }
        }
        // 如果配的为none或者空字典，则认为查询字典为无
        String useDicType = (String) this.getAttribute("useDicType");
        // For an empty dictionary id or useDicType "none", dicInfo is dropped, and the show name
        // is removed only if it was generated.
        if (removeDic || "none".equals(useDicType)) {
            this.removeAttribute("dicInfo");
            Object showName = this.getAttribute("showName");
            if (showName != null && this.isAutoShowName(showName)) {
                this.removeAttribute("showName");
            }
        } else {
            this.setAttribute("dicInfo", this.convertDicInfo(dicId));
            // 如果非自定义展示字段，则会自动创建一个展示名
            Object showName = this.getAttribute("showName");
            // A custom show name (one not ending in "_DISPLAY") is kept. Otherwise item "SEX" gets
            // "SEX_DISPLAY", unless useDicType is "toSelf", in which case a generated show name is
            // removed.
            if (showName == null || this.isAutoShowName(showName)) {
                boolean toSelf = "toSelf".equals(useDicType);
                if (!toSelf) {
                    this.setAttribute("showName", this.getName().concat(
                            SHOW_NAME_SUFFIX));
                } else if (showName != null) {
                    this.removeAttribute("showName");
                }
            }
        }
    }

    /**
     * 判断当前显示名是否为自动生成的
     * @param showName 需要判断的显示名
     * @return 如果是系统自动生成的返回true
     */
    private boolean isAutoShowName(Object showName) {
        // A show name that is not a String counts as custom.
        if (showName instanceof String) {
            return ((String) showName).endsWith(SHOW_NAME_SUFFIX);
        }
        return false;
    }

    @Override
    protected void checkEmptyAttrs(EternaFactory factory) {
        for (String name : CHECK_EMPTY_NAMES) {
            Object obj = this.getAttribute(name);
            // A listed attribute that is present but empty is removed before the base class runs
            // its own check.
            if (obj != null && StringTool.isEmpty(obj)) {
                this.removeAttribute(name);
            }
        }
        super.checkEmptyAttrs(factory);
    }

    @Override
    public void setCaption(String caption) {
        // 动态处理数据库字段的名称
        if (!StringTool.isEmpty(caption) && caption.indexOf(DYNAMIC_PART_PREFIX) != -1) {
            IEmapApp app = AppManager.currentApp();
            super.setCaption(app.getConfig().resolveDynamicPropnames(caption));
        } else {
            super.setCaption(caption);
        }
    }

    @Override
    public String getForeignCaption() {
        return (String) this.getAttribute("foreignName");
    }

    @Override
    public boolean isKey() {
        return AbstractItem.getBooleanAttrValue(this, "isKey");
    }

    @Override
    public boolean isRequired() {
        return AbstractItem.getBooleanAttrValue(this, "web.required");
    }

    @Override
    public int getDataSize() {
        // Passes -1 as the fallback for when "web.dataSize" is not set.
        return AbstractItem.getIntAttrValue(this, "web.dataSize", -1);
    }

    @Override
    public boolean needSecurity() {
        return AbstractItem.getBooleanAttrValue(this, "needSecurity");
    }

    /**
     * 将当前配置的字典字符串转为标准的字典信息
     * @param dic 当前配置的字典字符串
     * @return 解析后的字典信息
     */
    private DicInfo convertDicInfo(String dic) {
        if (dic == null) {
            return null;
        }
        // The string is split at the first '/': "sex" gives table "sex" with a null type, and
        // "area/city" gives table "area" with type "city".
        int index = dic.indexOf('/');
        String table, type = null;
        if (index == -1) {
            table = dic;
        } else {
            table = dic.substring(0, index);
            type = dic.substring(index + 1);
        }
        return new DicInfo(AppManager.currentApp(), table, type);
    }

    @Override
    protected void initPermissionSet(EternaFactory factory) {
        // The base permission setup runs only when a permission set is configured.
        if (this.permissionSet != null) {
            super.initPermissionSet(factory);
        }
    }

}
