/*
 * Static map helpers: inverting keys and values, null-or-empty tests, lower-casing keys, and
 * replacing null values with empty strings in a single map or in each map of a list. The
 * converters build new maps and leave the input unchanged.
 */
package com.solrifen.emap.base.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;

/**
 * Map辅助工具类
 *
 */
public class MapUtil {

	private MapUtil() {
		super();
	}

	public static <K, V> Map<K, V> inverse(Map<V, K> map) {
		Map<K, V> result = new HashMap<K, V>();
		if(ListUtil.isEmpty(map)){
			return result;
		}
		for (Map.Entry<V, K> entry : map.entrySet()) {
			V key = entry.getKey();
			K value = entry.getValue();
			// Values become keys, so when two keys share a value only the one iterated last
			// survives, e.g. {a=1, b=1} yields {1=a} or {1=b}.
			result.put(value, key);
		}
		return result;
	}

    /**
     * 判断map集合中是否有元素
     * @param map
     * @return boolean
     */
    public static <K,V>boolean isEmpty(Map<K, V> map){
        if(null==map||map.isEmpty()){
            return true;
        }
        return false;
    }

    public static <K,V>boolean isNotEmpty(Map<K, V> map){
        return !isEmpty(map);
    }

    /**
     * 将map的key转换为小写
     * <p>
     * 不同数据库，列名默认可能大小写不同；在hibernate/spring jdbc等框架中使用可能由于大小写不一致取不到元素的问题
     * </p>
     * @param map
     * @return Map<String,Object>
     */
    public static Map<String,Object> lowerKeyMap(Map<String,Object> map){
    	if(MapUtils.isEmpty(map)){
    		return map;
    	}
    	Map<String,Object> lowerKeyMap=new HashMap<String,Object>();
    	for(String key:map.keySet()){
    		if(StringUtil.isEmpty(key)){
    			lowerKeyMap.put(key, map.get(key));
    		}else{
    			// Keys differing only in case collide: with Name and NAME both present, the result
    			// keeps whichever value is iterated last under name.
    			lowerKeyMap.put(key.toLowerCase(), map.get(key));
    		}
    	}
    	return lowerKeyMap;
    }

    /**
     * 将map的value为null的值换为空字符串
     * <p>key:value : a:null ---> a:""</p>
     * @param map
     * @return Map<String,Object>
     */
    public static Map<String,Object> nullValueToEmptyString(Map<String,Object> map){
    	if (MapUtils.isEmpty(map)) {			
    		// Returns an immutable empty map, so callers must not add to the result for null or
    		// empty input.
    		return Collections.emptyMap();
		}
    	Map<String,Object> resultMap = new HashMap<String, Object>(map);
    	Set<String> keySet = resultMap.keySet();
    	for(String key : keySet){
    		Object value = resultMap.get(key);
    		if(null==value){
    			// Replacing the value of an existing key is not a structural change to the
    			// HashMap, so this does not break the key set iteration.
    			resultMap.put(key, "");
    		}
    	}
    	return resultMap;
    }

    /**
     * 将列表中每个map的value为null的值换为空字符串
     * <p>key:value : a:null ---> a:""</p>
     * @param mapList
     * @return List<Map<String,Object>>
     */
    public static List<Map<String,Object>> nullValueToEmptyString(List<? extends Map<String,Object>> mapList){
    	if (ListUtil.isEmpty(mapList)) {			
    		return Collections.emptyList();
		}
    	List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
    	for (Map<String,Object> map : mapList) {
    		list.add(nullValueToEmptyString(map));
		}
    	return list;
    }

}
