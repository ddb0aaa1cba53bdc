/*
 * Serializable bean for one dictionary entry. It holds the key, category, display value, an
 * optional parent key for tree dictionaries, a tree-node marker, and a lazily created map of extra
 * column values.
 */
package com.solrifen.emap.biz.dictionary;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 字典项.
 */
public class CodeEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** 字典项的键值 */
    private String key;
    /** 字典项的分类 */
    private String type;
    /** 字典项的显示值 */
    private Object value;
    /** 树结构字典中父节点的键值 */
    private String parentId;
    /** 树节点类型: -1 未设置, 0 叶子节点, 1 有子节点 */
    private int treeNodeType = -1;
    /** 其它字段的值 */
    private Map<String, Object> otherFields;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public String getParentId()
    {
        return parentId;
    }

    public void setParentId(String parentId)
    {
        this.parentId = parentId;
    }

    public int getTreeNodeType()
    {
        return treeNodeType;
    }

    public void setTreeNodeType(int treeNodeType)
    {
        this.treeNodeType = treeNodeType;
    }

    /**
     * 获取其它字段的值, 没有时返回null.
     */
    public Map<String, Object> getOtherFields()
    {
        // Returns the live map, not a copy, so a caller's changes are kept; it stays null until
        // setOtherField is first called.
        return otherFields;
    }

    /**
     * 设置一个其它字段的值.
     */
    public void setOtherField(String name, Object value)
    {
        if (this.otherFields == null)
        {
            // LinkedHashMap keeps fields in the order first set; setting the same name again
            // replaces its value in place.
            this.otherFields = new LinkedHashMap<String, Object>();
        }
        this.otherFields.put(name, value);
    }

    @Override
    public String toString()
    {
        // Only key and value appear, e.g. CodeEntity[01=Male].
        return "CodeEntity[" + key + "=" + value + "]";
    }
}
