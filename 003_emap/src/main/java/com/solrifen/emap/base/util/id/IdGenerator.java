/*
 * Static registry that maps a type key to a shared Id implementation, filled once in the static
 * initializer. Callers get the same instance for a key on every call, and unknown or null keys
 * fall back to the numeric generator.
 */
package com.solrifen.emap.base.util.id;

import java.util.HashMap;
import java.util.Map;

/**
 * Id生成器工厂
 * 默认使用数字方式
 *
 */
public class IdGenerator {

    private static Map<String,Id> uuidMap = new HashMap<String,Id>();

    /**
     * 数值类型
     */
    public static final String NUMBER = "number";
    /**
     * 字符串类型
     */
    public static final String STRING = "string";

    private static Id defaultId;

    // 初始化uuidMap
    static{
        // Worker ID 1 is fixed here, so every caller of the numeric type draws from one shared
        // sequence.
        uuidMap.put(NUMBER,new UuidShorter(1));
        uuidMap.put(STRING,new UuidString());
        defaultId = uuidMap.get(NUMBER);
    }

    private IdGenerator(){
    }

    /**
     * 获取IdGenerator中Id的实现类
     * @param type 参考IdGenerator中类型的NUMBER,STRING
     * @return 对应类型的Id实现，类型未知时返回默认实现
     */
    public static Id getNextVal(String type){
        if(uuidMap.containsKey(type)){
            return uuidMap.get(type);
        }else{
            return defaultId;
        }
    }

}
