/*
 * Converts between JavaBeans and maps through Spring's BeanWrapper. getBean caches in beanMap, per
 * class name, the properties that have both a getter and a setter, and objectToMap and mapToObject
 * iterate only those. Instances come from the lazily created singleton. All conversion failures
 * are logged and swallowed, leaving partial results.
 */
package com.solrifen.emap.base.util.bean;

import com.solrifen.emap.base.util.LogUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class BeanImpl {

	private static final Logger LOGGER = LogUtil.getOnlineLog();

	/**
	 * Cache keyed by fully qualified class name; entries are never removed, so each class is
	 * introspected once.
	 */
	private Map<String, Bean> beanMap = new HashMap<String, Bean>();

	private static BeanImpl bi;

	private BeanImpl(){
	}

	public static BeanImpl getInstance(){
		if(bi==null){
			bi = new BeanImpl();
		}
		return bi;
	}

	private Bean getBean(Class cls){
		Bean bean = null;
		String className = cls.getName();
		if(beanMap.containsKey(className)){
			bean = beanMap.get(className);
		}else{
			bean = new Bean();
			bean.setClassName(className);
			List<BeanField> beanFields = new ArrayList<BeanField>();
			PropertyDescriptor pds[] = BeanUtils.getPropertyDescriptors(cls);
			for (int i = 0; i < pds.length; i++) {
				PropertyDescriptor pd = pds[i];
				Method writeMethod = pd.getWriteMethod();
				Method readMethod = pd.getReadMethod();
				// Read-only properties such as class, from getClass, are dropped here, so they
				// never appear in maps or get written.
				if(writeMethod != null && readMethod != null){
					BeanField beanField = new BeanField();
					beanField.setFieldName(pd.getName());
					// Stores the getter's return type name, e.g. java.lang.String for getName.
					beanField.setFieldType(readMethod.getReturnType().getName());
					beanField.setWriteName(writeMethod.getName());
					beanField.setReadName(readMethod.getName());
					beanFields.add(beanField);
				}
			}
			bean.setBeanFields(beanFields);
			beanMap.put(className, bean);
		}
		return bean;
	}

	public Map objectToMap(Object javaBean) {
		Map map = new HashMap();
		try {
			Class cls = javaBean.getClass();
			BeanWrapper bw = new BeanWrapperImpl(cls);
			((BeanWrapperImpl) bw).setWrappedInstance(javaBean);
			Bean bean = BeanImpl.getInstance().getBean(cls);
			List<BeanField> beanFields = bean.getBeanFields();
			for (int i = 0; i < beanFields.size(); i++) {
				BeanField bf = beanFields.get(i);
				String readName = bf.getReadName();
				String fieldName = bf.getFieldName();
				if(readName != null && !"".equals(readName)){
					if(bw.isWritableProperty(fieldName)){
						Object value = bw.getPropertyValue(fieldName);
						// Null properties are left out, so a bean with name null and age 3 maps to
						// {age=3}.
						if(value != null){
							map.put(fieldName, value);
						}
					}
				}
			}
		}catch (Exception e) {
			LOGGER.error("objectToMap", e);
		}
		return map;
	}

	public Object mapToObject(Map map,Object javaBean) {
		try {
			Class cls = javaBean.getClass();
			BeanWrapper bw = new BeanWrapperImpl(cls);
			((BeanWrapperImpl) bw).setWrappedInstance(javaBean);
			Bean bean = BeanImpl.getInstance().getBean(cls);
			List<BeanField> beanFields = bean.getBeanFields();
			for (int i = 0; i < beanFields.size(); i++) {
				BeanField bf = beanFields.get(i);
				String writeName = bf.getWriteName();
				String fieldName = bf.getFieldName();
				if(writeName != null && !"".equals(writeName)){
					if(bw.isWritableProperty(fieldName)){
						Object value = map.get(fieldName);
						// Only non-null map values are set, so missing or null keys keep the
						// bean's current values.
						if(value != null){
							bw.setPropertyValue(fieldName,value);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("mapToObject", e);
		}
		return javaBean;
	}

	public Object getObject(Class cls) {
		Object obj = null;
		try {
			// Needs a public no-argument constructor; otherwise the exception is logged and null
			// is returned.
			Constructor defaultConstruct = cls.getConstructor(new Class[] {});
			obj =  defaultConstruct.newInstance(new Object[] {});
		} catch (Exception e) {
			LOGGER.error("getObject", e);
		}
		return obj;
	}

	public List<Map<String, Object>> listObjectToListMap(List<?> dlist){
		List<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();
		if(dlist != null){
			for (Object dicd : dlist) {
				// Each element is converted independently; a null element fails inside objectToMap
				// and adds an empty map.
				Map<String, Object> map = objectToMap(dicd);
				mlist.add(map);
			}
		}
		return mlist;
	}

	public List<?> listMapToListObject(List<Map<String, Object>> mlist,Class cls){
		List llist = new ArrayList();
		if(mlist != null){
			for (Map<String, Object> map : mlist) {
				// If getObject returns null, mapToObject logs the failure and returns null, which
				// is added to the list as is.
				Object dicDefinition = mapToObject(map, getObject(cls));
				llist.add(dicDefinition);
			}
		}
		return llist;
	}
}
