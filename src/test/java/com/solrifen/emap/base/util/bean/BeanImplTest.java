/*
 * Checks that BeanImpl turns a Dictionary into a map keyed by property name and turns maps back
 * into Dictionary beans, converting values to the property types. A round trip through beans and
 * back gives a map equal to the first one.
 */
package com.solrifen.emap.base.util.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.solrifen.emap.base.util.dic.Dictionary;

public class BeanImplTest {

	@Test
	public void dictionaryBeansGoToMapsAndBack() {
		Dictionary dic = new Dictionary();
		dic.setWID("w1");
		dic.setDM("01");
		dic.setMC("男");
		dic.setPX(2);
		Map<String, Object> map = BeanImpl.getInstance().objectToMap(dic);
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("WID", "w1");
		expected.put("DM", "01");
		expected.put("MC", "男");
		expected.put("PX", 2);
		assertEquals(expected, map);

		// A copy of the first map with a different code, PX given as the string "3" and a key no
		// property matches; the list conversion must turn "3" into Integer 3 and pass over
		// "unknown".
		Map<String, Object> other = new HashMap<String, Object>(map);
		other.put("DM", "02");
		other.put("PX", "3");
		other.put("unknown", "x");
		List<?> dics = BeanImpl.getInstance().listMapToListObject(Arrays.asList(map, other), Dictionary.class);
		assertEquals("01", ((Dictionary) dics.get(0)).getDM());
		assertEquals("02", ((Dictionary) dics.get(1)).getDM());
		assertEquals(Integer.valueOf(3), ((Dictionary) dics.get(1)).getPX());
		assertEquals(map, BeanImpl.getInstance().listObjectToListMap(dics).get(0));
		// A property that was never set leaves no key in the map at all, not a key with a null
		// value.
		assertFalse(BeanImpl.getInstance().objectToMap(new Dictionary()).containsKey("WID"));
	}
}
