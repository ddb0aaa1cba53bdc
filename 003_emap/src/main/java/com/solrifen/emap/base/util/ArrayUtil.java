package com.solrifen.emap.base.util;

/**
 * <p>
 * 数组辅助工具类
 */
public class ArrayUtil {
    private ArrayUtil(){
    }

    /**
     * 判断数组src是否包含目标targer
     * <p>
     * src为null或空数组时，返回false<br>
     * src存在为null的元素，跳过此元素不参与比较
     * </p>
     * @param src 数组
     * @param targer 目标
     * @return boolean
     */
    public static boolean containsIngoreCase(String[] src,String targer) {
        if (null == src || src.length == 0) {
            return false;
        }
        for (String s : src) {
            // Case-insensitive match; a null target never matches, because equalsIgnoreCase
            // returns false for null.
            if(null!=s && s.equalsIgnoreCase(targer)){
                return true;
            }
        }
        return false;
    }


    /**
     * 判断数组src是否包含目标targer
     * <p>
     * src为null或空数组时，返回false<br>
     * src存在为null的元素，跳过此元素不参与比较
     * </p>
     * @param src 数组
     * @param targer 目标
     * @return boolean
     */
    public static boolean contains(Object[] src,Object targer){
        if (null == src || src.length == 0) {
            return false;
        }
        for (Object o : src) {
            // A null target never matches: null elements are skipped and equals(null) is false for
            // the rest.
            if(null!=o && o.equals(targer)){
                return true;
            }
        }
        return false;
    }

    /**
     * 判断对象是否为空<br>
     * <i>当数组长度为0或数组本身为null时返时true</i>
     * @param objs
     * @return boolean
     */
    public static <T>boolean isEmpty(T...objs){
        // Called with no arguments, varargs passes an empty array, so this returns true.
        if(null==objs || objs.length==0){
            return true;
        }
        return false;
    }

    /**
     * 判断对象是否不为空<br>
     * <i>当数组长度为0或数组本身为null时返时false</i>
     * @param objs
     * @return boolean
     */
    public static <T>boolean isNotEmpty(T...objs){
        return !isEmpty(objs);
    }
}
