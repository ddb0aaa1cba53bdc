/*
 * Holds one dictionary table's settings as set through its setters, and validates them when the
 * eterna factory calls initialize. The checks require id, ref, keyColumn and valueColumn, plus
 * parentColumn for TREE dictionaries, and fail with EternaException. getName exposes the id as the
 * object name. The otherFields and dicType setters parse text: a comma list becomes an
 * unmodifiable ordered set, and a type name is trimmed and upper-cased before lookup.
 */
package com.solrifen.emap.biz.dictionary;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;

/**
 * 字典表的定义, 由.dic配置文件生成.
 * 描述了字典数据的查询(ref引用的查询动作)及各字段的作用.
 */
public class DictionaryTable implements EternaObject
{
    /** 字典的标识 */
    private String id;
    /** 获取字典数据的动作 */
    private String ref;
    /** 键值字段 */
    private String keyColumn;
    /** 显示值字段 */
    private String valueColumn;
    /** 分类字段 */
    private String typeColumn;
    /** 父节点字段 */
    private String parentColumn;
    /** 多语言显示值字段 */
    private String foreignColumn;
    /** 排序字段 */
    private String orderColumn;
    /** 默认条件 */
    private String defaultCondition;
    /** 附加的条件表达式 */
    private String expression;
    /** 缓存时间(分钟), 小于等于0表示按空闲时间清除 */
    private int cacheTimeout;
    /** 其它需要查询的字段 */
    private Set<String> otherFields = Collections.emptySet();
    /** 字典的类型 */
    private DicType dicType = DicType.BASIC;

    /**
     * Lets initialize run its checks only on the first call.
     */
    private boolean initialized;

    @Override
    public boolean initialize(EternaFactory factory) throws EternaException
    {
        if (this.initialized)
        {
            // Later calls return true without checking again.
            return true;
        }
        this.initialized = true;
        // The id is checked inline rather than through checkNotEmpty, because that helper's
        // message embeds the id.
        if (this.id == null || this.id.length() == 0)
        {
            throw new EternaException("The dictionary table's id is empty.");
        }
        checkNotEmpty(this.ref, "ref");
        checkNotEmpty(this.keyColumn, "keyColumn");
        checkNotEmpty(this.valueColumn, "valueColumn");
        if (this.dicType == DicType.TREE)
        {
            // Only tree dictionaries need a parent column; for BASIC it may stay null.
            checkNotEmpty(this.parentColumn, "parentColumn");
        }
        return false;
    }

    private void checkNotEmpty(String value, String name)
    {
        if (value == null || value.length() == 0)
        {
            // The message names both the table and the field, e.g. The dictionary table [sex]'s
            // ref is empty.
            throw new EternaException("The dictionary table [" + this.id + "]'s " + name + " is empty.");
        }
    }

    @Override
    public String getName()
    {
        return this.id;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getRef()
    {
        return ref;
    }

    public void setRef(String ref)
    {
        this.ref = ref;
    }

    public String getKeyColumn()
    {
        return keyColumn;
    }

    public void setKeyColumn(String keyColumn)
    {
        this.keyColumn = keyColumn;
    }

    public String getValueColumn()
    {
        return valueColumn;
    }

    public void setValueColumn(String valueColumn)
    {
        this.valueColumn = valueColumn;
    }

    public String getTypeColumn()
    {
        return typeColumn;
    }

    public void setTypeColumn(String typeColumn)
    {
        this.typeColumn = typeColumn;
    }

    public String getParentColumn()
    {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn)
    {
        this.parentColumn = parentColumn;
    }

    public String getForeignColumn()
    {
        return foreignColumn;
    }

    public void setForeignColumn(String foreignColumn)
    {
        this.foreignColumn = foreignColumn;
    }

    public String getOrderColumn()
    {
        return orderColumn;
    }

    public void setOrderColumn(String orderColumn)
    {
        this.orderColumn = orderColumn;
    }

    public String getDefaultCondition()
    {
        return defaultCondition;
    }

    public void setDefaultCondition(String defaultCondition)
    {
        this.defaultCondition = defaultCondition;
    }

    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    public int getCacheTimeout()
    {
        return cacheTimeout;
    }

    public void setCacheTimeout(int cacheTimeout)
    {
        this.cacheTimeout = cacheTimeout;
    }

    /**
     * 获取其它需要查询的字段名.
     */
    public Set<String> getOtherFields()
    {
        // Never null: starts as the empty set and is replaced by an unmodifiable set on each
        // setOtherFields call.
        return otherFields;
    }

    /**
     * 设置其它需要查询的字段名, 多个字段名之间用","分隔.
     */
    public void setOtherFields(String otherFields)
    {
        // Builds a new set each time, so a call replaces earlier fields rather than adding to
        // them, and null or blank input gives an empty set. For " a, b,,a " the pieces are
        // trimmed, the empty one is skipped and the second a is kept once, giving [a, b].
        Set<String> tmp = new LinkedHashSet<String>();
        if (otherFields != null)
        {
            for (String one : otherFields.split(","))
            {
                String name = one.trim();
                if (name.length() > 0)
                {
                    tmp.add(name);
                }
            }
        }
        this.otherFields = Collections.unmodifiableSet(tmp);
    }

    public DicType getDicType()
    {
        return dicType;
    }

    /**
     * 设置字典的类型, 可以是BASIC或TREE(不区分大小写), 为空时为BASIC.
     */
    public void setDicType(String dicType)
    {
        // Null or blank gives BASIC; otherwise " tree " becomes "TREE" before being passed to
        // DicType.fromValue.
        this.dicType = dicType == null || dicType.trim().length() == 0
                ? DicType.BASIC : DicType.fromValue(dicType.trim().toUpperCase());
    }
}
