/*
 * A data model entity that adds permission tracking, inheritance from a parent model, row
 * permission factors and a global registry of attribute listeners. initialize records whether any
 * item carries a permission set. checkParent copies attributes from a parent model container found
 * on the current container and adds a reference to the parent's items. addRowFactor builds the
 * "_rowPermission" map lazily and keeps "_dataInfo" pointing at it. ItemImpl calls fireIncludeAttr
 * for each of its attributes during initialization, which reaches the listeners added through
 * registerAttrListener.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.RowFactor;
import com.solrifen.emap.base.platform.IAttrListener;
import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.container.AbstractModelContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.dao.impl.EntityImpl;
import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.share.AttributeManager;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.util.StringTool;

/**
 * 模型实现类
 *
 */
public class ModelImpl extends EntityImpl implements IEmapModel {

    /**
     * A static map shared by all models, from attribute name to listeners; registration locks on
     * this map.
     */
    private static Map<String, List<IAttrListener>> attrListenerCache =
            new HashMap<String, List<IAttrListener>>();

    /**
     * Stays false until initialize finds an item with a permission set.
     */
    private boolean hasPermissionSet;

    /**
     * 判断模型是否设置了权限控制
     * @return 如果有字段配置了权限集返回true
     */
    public boolean hasPermission() {
        return this.hasPermissionSet;
    }

    @Override
    public boolean initialize(EternaFactory factory) throws EternaException {
        // The item scan runs only when base initialization returns false; when it returns true,
        // this method returns at once.
        if (super.initialize(factory)) {
            return true;
        }
        Iterator<IEmapItem> itr = this.getItemIterator();
        while (itr.hasNext()) {
            if (itr.next().getPermissionSet() != null) {
                this.hasPermissionSet = true;
                break;
            }
        }
        return false;
    }

    /**
     * 检查父类是否存在，并关联父类的数据属性
     */
    public void checkParent(String name) {
        FactoryContainer container = ContainerManager.getCurrentContainer();
        // The parent container comes from the current container's "ext.parent" attribute. Nothing
        // happens unless that container's id equals name.
        AbstractModelContainer base = (AbstractModelContainer) container.getAttribute("ext.parent");
        if (base != null && base.getId().equals(name)) {
            IEmapModel baseModel = base.getModel();
            for (String attrName : baseModel.getAttributeNames()) {
                // When the parent belongs to another app, a DataInfo naming the parent is stored
                // instead of copying its factors. In the same app, the map is copied, so later
                // addRowFactor calls here leave the parent's map unchanged, although the RowFactor
                // objects themselves are shared.
                if ("_rowPermission".equals(attrName)) {
                    IEmapApp app = AppManager.currentApp();
                    if (app != base.getApp()) {
                        // 如果app不一样，则不使用复制方法
                        DataInfo dataInfo = new DataInfo(base.getAppName(), base.getId(),
                                1);
                        this.setAttribute("_dataInfo", dataInfo);
                    } else {
                        Map<String, RowFactor> tmpMap = (Map<String, RowFactor>) baseModel.getAttribute(attrName);
                        if (tmpMap != null) {
                            this.setAttribute(attrName, new HashMap<String, RowFactor>(tmpMap));
                        }
                    }
                } else if (!"_mainDataModel".equals(attrName)) {
                    this.setAttribute(attrName, baseModel.getAttribute(attrName));
                }
            }
            ModelRef ref = new ModelRef();
            // 忽略同名的项
            ref.setIgnoreSame(true);
            // For name "user", the reference points to entity "parent:user".
            ref.setEntityName("parent".concat(":").concat(name));
            this.addEntityRef(ref);
        }
    }

    @Override
    public IEmapItem getItem(String name) {
        return (IEmapItem) super.getItem(name);
    }

    @Override
    public IEmapItem getItem(int index) {
        return (IEmapItem) super.getItem(index);
    }

    @Override
    public Iterator<IEmapItem> getItemIterator() {
        return (Iterator<IEmapItem>) super.getItemIterator();
    }

    @Override
    public Iterator<IEmapItem> iterator() {
        return this.getItemIterator();
    }

    public void setRowPermissionProxy(String flag, String beanId) {
        // An empty bean id leaves any existing agent in place.
        if (!StringTool.isEmpty(beanId)) {
            this.setAttribute("rowPermissionAgent",
                    new RowPermissionAgent(flag, beanId, "data model", this.getName()));
        }
    }

    public void addRowFactor(String name, String script, String type) {
        Map<String, RowFactor> rowFactors = (Map<String, RowFactor>) this.getAttribute(
                "_rowPermission");
        // The first factor creates the map. If a "_dataInfo" inherited from another app exists, it
        // is replaced with one for the current app, built from the old info and the new map.
        if (rowFactors == null) {
            rowFactors = new HashMap<String, RowFactor>();
            DataInfo dataInfo = (DataInfo) this.getAttribute("_dataInfo");
            if (dataInfo != null) {
                IEmapApp app = AppManager.currentApp();
                DataInfo newInfo = new DataInfo(app.getName(), dataInfo.getModelName(),
                        dataInfo.getModelType(), dataInfo, rowFactors);
                this.setAttribute("_dataInfo", newInfo);
            }
            this.setAttribute("_rowPermission", rowFactors);
        }
        // Factor names must be unique within a model; a duplicate fails.
        if (rowFactors.containsKey(name)) {
            throw new EternaException("Duplicate row factor name [" + name + "] in data model ["
                    + this.getName() + "].");
        }
        rowFactors.put(name, new RowFactor(name, script, type));
    }

    /**
     * 注册一个属性监听器
     * @param name 属性名
     * @param attrListener 需要注册的监听器
     */
    public static void registerAttrListener(String name, IAttrListener attrListener) {
        // A null name or null listener is ignored, and the same listener is never added twice for
        // one name.
        if (attrListener == null || name == null) {
            return;
        }
        synchronized (attrListenerCache) {
            List<IAttrListener> list = attrListenerCache.get(name);
            if (list == null) {
                list = new ArrayList<IAttrListener>();
                attrListenerCache.put(name, list);
            }
            if (!list.contains(attrListener)) {
                list.add(attrListener);
            }
        }
    }

    static void fireIncludeAttr(String name, Object value, AttributeManager attrs) {
        // Listeners run in registration order; an attribute name with no listeners does nothing.
        List<IAttrListener> list = attrListenerCache.get(name);
        if (list != null) {
            for (IAttrListener l : list) {
                l.includeAttr(name, value, attrs);
            }
        }
    }

}
