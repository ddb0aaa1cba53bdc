/*
 * Two dictionary kinds whose string value is the constant's name, so fromValue(value()) returns
 * the same constant.
 */
package com.solrifen.emap.biz.dictionary;

/**
 * 
 * <p/>
 * 字典的类型
 * 
 */
public enum DicType
{
    /** 单层字典 */
    BASIC,
    /** 树结构字典 */
    TREE;
    
    public String value()
    {
        return name();
    }
    
    public static DicType fromValue(String v)
    {
        return valueOf(v);
    }
}
