/*
 * Derives trimmed models from a base data model for generated DAOs. makeModels sorts the base
 * items into key, required, required-big, optional-big and other lists. From these it builds
 * param, add, modify, onlyKey and noneKey models in fixed item orders and hands each back through
 * an ObjectRef. A view gets only the param model, and a model without keys gets no modify
 * variants. addItems copies items into a model and, depending on the mode, swaps in a CustomItem
 * copy with its default-value settings removed. makeAutoModel and getTableName carry the
 * "_tableName" attribute from the base model to the derived ones.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.model2.CustomItem;
import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.model2.IEmapModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.Tool;
import self.micromagic.eterna.share.TypeManager;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.BooleanConverter;
import self.micromagic.util.ref.ObjectRef;

/**
 * 自动生成的model
 * 由配置数据去掉不可使用的项
 *
 */
public class AutoModel extends AbstractModel {

    /**
     * 只有字段设置了修改时不使用默认值, 才清除默认值
     */
    public static final int CHECK_USE_IN_MODIFY = 2;
    /**
     * 清除字段的默认值
     */
    public static final int CHECK_DEFAULT = 1;
    /**
     * The item attribute that addItems checks in CHECK_USE_IN_MODIFY mode. Only an explicit false
     * value causes the default to be dropped.
     */
    private static final String USE_IN_MODIFY_FLAG = "defaultValueUseInModify";

    /**
     * 添加的时候，必须填写的项的个数
     */
    private int requiredCount;
    /**
     * 添加的时候，必须填写并且是大类型的项的个数
     */
    private int bigRequiredCount;
    /**
     * 修改的时候，主键项的个数
     */
    private int keyCount;

    public AutoModel(String modelName) {
        super(modelName);
    }

    /**
     * 获取添加的时候，必须填写的项的个数
     * @return 添加的时候，必须填写的项的个数
     */
    public int getRequiredCount() {
        return this.requiredCount;
    }

    /**
     * 获取添加的时候，必须填写并且是大类型的项的个数
     * @return 添加的时候，必须填写并且是大类型的项的个数
     */
    public int getBigRequiredCount() {
        return this.bigRequiredCount;
    }

    /**
     * 获取修改的时候，主键项的个数
     * @return  修改的时候，主键项的个数
     */
    public int getKeyCount() {
        return this.keyCount;
    }

    /**
     * 从模型获得模型表名
     * @param base 需要从其中获取表名的模型
     * @return 如果预设了表名则返回预设的表名，否则返回模型名
     */
    public static String getTableName(IEmapModel base) {
        // A null base gives null, which makeAutoModel treats as empty and therefore sets no table
        // attribute.
        if (base == null) {
            return null;
        }
        String tableName = (String)base.getAttribute("_tableName");
        // A preset "_tableName" may contain constants; these are resolved against the base model's
        // factory. Without a preset, the model name serves as the table name.
        return tableName == null ? base.getName() : Tool.resolveConst(
                tableName, base.getFactory());
    }

    /**
     * 根据模型生成自动的模型
     * @param base 基础模型
     * @param addModel 添加用模型
     * @param modifyModel 全修改时的修改用模型
     * @param onlyKeyModel 只有主键修改的时候的修改用模型
     * @param noneKeyModel 不能修改主键时候的修改用模型
     * @param paramModel 查询用的条件模型
     * @param type 自动生成dao的类型
     */
    public static void makeModels(IEmapModel base, ObjectRef addModel, ObjectRef modifyModel,
            ObjectRef onlyKeyModel, ObjectRef noneKeyModel, ObjectRef paramModel, String type) {
        //生成各种类型的Item列表
        List<IEmapItem> keyList = new ArrayList<IEmapItem>();
        // Every item ends up in exactly one list: keys (never a big type), required non-big,
        // required big, optional big, or other.
        List<IEmapItem> requiredList = new ArrayList<IEmapItem>();
        List<IEmapItem> requiredBigs = new ArrayList<IEmapItem>();
        List<IEmapItem> elseList = new ArrayList<IEmapItem>();
        List<IEmapItem> bigList = new ArrayList<IEmapItem>();
        Iterator<IEmapItem> itr = base.getItemIterator();
        while (itr.hasNext()) {
            IEmapItem item = itr.next();
            if (item.isKey()) {
                if (isBigType(item)) {
                    throw new EternaException("The big type can't as key, in model ["
                            + base.getName() + "]'s item [" + item.getName() + "].");
                }
                keyList.add(item);
            } else {
                if (item.isRequired()) {
                    if (isBigType(item)) {
                        requiredBigs.add(item);
                    } else {
                        requiredList.add(item);
                    }
                } else {
                    if (isBigType(item)) {
                        bigList.add(item);
                    } else {
                        elseList.add(item);
                    }
                }
            }
        }
        //生成模型
        String baseName = type.concat(".").concat(base.getName());
        // For type "auto" and a model named "user", baseName is "auto.user", giving derived names
        // such as "auto.user.param" and "auto.user.add".
        String tableName = getTableName(base);
        // 生成查询用模型
        AutoModel param = AutoModel.makeAutoModel(baseName.concat(".param"), tableName);
        // The param model holds every item with its defaults cleared, keys first.
        AutoModel.addItems(param, keyList, CHECK_DEFAULT);
        AutoModel.addItems(param, requiredList, CHECK_DEFAULT);
        AutoModel.addItems(param, requiredBigs, CHECK_DEFAULT);
        AutoModel.addItems(param, elseList, CHECK_DEFAULT);
        AutoModel.addItems(param, bigList, CHECK_DEFAULT);
        paramModel.setObject(param);
        // A view stops here; the add, modify, onlyKey and noneKey refs are left untouched.
        if ("view".equals(base.getAttribute("_type"))) {
            return;
        }
        // 生成添加用模型
        AutoModel add = AutoModel.makeAutoModel(baseName.concat(".add"), tableName);
        // Mode 0 keeps every default. Keys and required non-big items come first. With 1 key and 2
        // required items, requiredCount is 3, and the required big items sit at the end, counted
        // by bigRequiredCount.
        AutoModel.addItems(add, keyList, 0);
        AutoModel.addItems(add, requiredList, 0);
        AutoModel.addItems(add, elseList, 0);
        AutoModel.addItems(add, bigList, 0);
        AutoModel.addItems(add, requiredBigs, 0);
        add.requiredCount = keyList.size() + requiredList.size();
        add.bigRequiredCount = requiredBigs.size();
        addModel.setObject(add);
        // Without key items, none of the modify, onlyKey or noneKey models is created, and their
        // refs stay untouched.
        if (!keyList.isEmpty()) {
            // 生成全修改用模型
            AutoModel modify = AutoModel.makeAutoModel(baseName.concat(".modify"), tableName);
            // Non-key columns come first and the keys come last with their defaults cleared. With
            // 4 non-key items and 2 keys, keyCount is 2 and the keys occupy positions 5 and 6.
            AutoModel.addItems(modify, requiredList, CHECK_USE_IN_MODIFY);
            AutoModel.addItems(modify, elseList, CHECK_USE_IN_MODIFY);
            AutoModel.addItems(modify, bigList, CHECK_USE_IN_MODIFY);
            AutoModel.addItems(modify, requiredBigs, CHECK_USE_IN_MODIFY);
            AutoModel.addItems(modify, keyList, CHECK_DEFAULT);
            modify.keyCount = keyList.size();
            modifyModel.setObject(modify);
            // 生成只有主键修改用模型
            AutoModel onlyKey = AutoModel.makeAutoModel(baseName.concat(".onlyKey"), tableName);
            AutoModel.addItems(onlyKey, keyList, CHECK_DEFAULT);
            onlyKeyModel.setObject(onlyKey);
            // 生成不能修改主键用模型
            AutoModel noneKey = AutoModel.makeAutoModel(baseName.concat(".noneKey"), tableName);
            // Same non-key order as the modify model, but without any key items.
            AutoModel.addItems(noneKey, requiredList, CHECK_USE_IN_MODIFY);
            AutoModel.addItems(noneKey, elseList, CHECK_USE_IN_MODIFY);
            AutoModel.addItems(noneKey, bigList, CHECK_USE_IN_MODIFY);
            AutoModel.addItems(noneKey, requiredBigs, CHECK_USE_IN_MODIFY);
            noneKeyModel.setObject(noneKey);
        }
    }

    /**
     * 判断当前字段是否属于大类型
     * @param item 需要判断的字段
     * @return 如果字段属于大类型则返回true，否则返回false
     */
    private static boolean isBigType(IEmapItem item) {
        // Reduces the item's type to its pure type code and compares it against the fixed set of
        // big type codes.
        int type = TypeManager.getPureType(item.getType());
        return type == 14 || type == 19
                || type == 15 || type == 18;
    }

    /**
     * 生成一个自动模型
     * @param name 模型名
     * @param tableName 模型对应的表名
     * @return 生成的模型
     */
    public static AutoModel makeAutoModel(String name, String tableName) {
        AutoModel tmp = new AutoModel(name);
        // A null or empty table name leaves the attribute unset, so getTableName on the derived
        // model falls back to the derived model's own name.
        if (!StringTool.isEmpty(tableName)) {
            tmp.setAttribute("_tableName", tableName);
        }
        return tmp;
    }

    /**
     * 将列表的字段添加到模型中
     * 会根据参数进行列表的过滤
     * @param model 需要接受字段的模型
     * @param items 需要添加的字段列表
     * @param clearDefault 是否清除默认值（不会影响原先的设置，使用克隆的自定义字段值）
     * @see #CHECK_DEFAULT
     */
    public static void addItems(AutoModel model, List<IEmapItem> items, int clearDefault) {
        for (IEmapItem item : items) {
            boolean removeDefault = false;
            // Mode 0 never removes defaults. CHECK_DEFAULT removes any default that is set.
            // CHECK_USE_IN_MODIFY removes a default only when defaultValueUseInModify is present
            // and converts to false; if the flag is absent, the default is kept. Items without a
            // defaultValue are always added as they are.
            if (clearDefault > 0 && item.getAttribute("defaultValue") != null) {
                if (clearDefault == CHECK_USE_IN_MODIFY) {
                    Object flag = item.getAttribute(USE_IN_MODIFY_FLAG);
                    if (flag != null) {
                        if (!BooleanConverter.toBoolean(flag)) {
                            removeDefault = true;
                        }
                    }
                } else {
                    removeDefault = true;
                }
            }
            if (removeDefault) {
                // The copy drops the default, its force flag and the parameter generator that
                // ItemImpl attaches to items with a default, and it takes the base item's place in
                // the model.
                CustomItem tmpItem = new CustomItem(item.getName(), item);
                tmpItem.setAttribute("defaultValue", null);
                tmpItem.setAttribute("forceDefault", null);
                tmpItem.setAttribute("parameter.generator", null);
                model.addItem(tmpItem);
            } else {
                model.addItem(item);
            }
        }
    }

}
