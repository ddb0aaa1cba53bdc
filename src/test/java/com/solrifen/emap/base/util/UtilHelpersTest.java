/*
 * Covers MapUtil, ArrayUtil and EntityUtil with small in-memory inputs, including null keys,
 * values and arrays.
 */
package com.solrifen.emap.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.solrifen.emap.base.util.dic.Dictionary;

/** MapUtil, ArrayUtil and EntityUtil. */
public class UtilHelpersTest {

	@Test
	public void mapHelpersInvertLowerAndBlankNulls() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Name", "a");
		map.put("AGE", null);
		assertEquals("Name", MapUtil.inverse(map).get("a"));
		// The values "a" and null differ, so the inverse keeps one entry per original key.
		assertEquals(map.keySet().size(), MapUtil.inverse(map).size());
		Map<String, Object> lower = MapUtil.lowerKeyMap(map);
		assertEquals("a", lower.get("name"));
		// Keys come back lower-cased only; the original "AGE" is not kept alongside "age".
		assertTrue(lower.containsKey("age") && !lower.containsKey("AGE"));
		assertEquals("", MapUtil.nullValueToEmptyString(map).get("AGE"));
		// nullValueToEmptyString returned a map with "" but left the input map's null in place.
		assertEquals(null, map.get("AGE"));
		// The list overload applies the same null-to-"" conversion to each map.
		assertEquals("", MapUtil.nullValueToEmptyString(Arrays.asList(map)).get(0).get("AGE"));
		assertTrue(MapUtil.isEmpty(null) && MapUtil.isNotEmpty(map));
	}

	@Test
	public void arrayContainsSkipsNulls() {
		String[] arr = {null, "Abc", "d"};
		assertTrue(ArrayUtil.containsIngoreCase(arr, "aBC"));
		// A null target is not matched, even though the array holds a null element.
		assertFalse(ArrayUtil.containsIngoreCase(arr, null));
		// contains is case-sensitive: "abc" does not match "Abc".
		assertFalse(ArrayUtil.contains(arr, "abc"));
		assertTrue(ArrayUtil.contains(arr, "d"));
		assertFalse(ArrayUtil.contains(null, "d"));
		// Called with no varargs, isEmpty gets an empty array and reports it empty.
		assertTrue(ArrayUtil.isEmpty() && ArrayUtil.isNotEmpty("x"));
	}

	@Test
	public void entityBindConvertsValuesOntoTheBean() {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("DM", "01");
		values.put("PX", "7");
		// "7" is a String in the map, but PX comes back as Integer 7, so bind converts by the
		// bean's property type.
		Dictionary dic = EntityUtil.bind(values, new Dictionary());
		assertEquals("01", dic.getDM());
		assertEquals(Integer.valueOf(7), dic.getPX());
		// A bind handler over the bean reads the same converted value by property name.
		assertEquals(Integer.valueOf(7), EntityUtil.createBindHandler(dic).<Integer>getTarget("PX"));
	}
}
