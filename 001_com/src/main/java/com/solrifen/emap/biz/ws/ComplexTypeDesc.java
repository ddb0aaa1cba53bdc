/*
 * Describes a record type made of named fields and converts between Java values and SOAP XML or
 * JSON. Writers accept a Map, a bean or a JSON object string through tran2Map and emit each
 * declared field in order through that field's own type. Parsing walks the child elements of one
 * XML element into a HashMap keyed by element name. It uses the type attribute named by the env
 * when that attribute carries the env's prefix, and the declared field type otherwise.
 * parseFromOtherType gathers unwrapped array fields from runs of same-named siblings.
 */
package com.solrifen.emap.biz.ws;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.util.JSONUtil;
import com.solrifen.emap.biz.ws.ptype.PrimitiveTypeDesc;
import com.solrifen.emap.biz.ws.ptype.PrimitiveTypeManager;
import com.solrifen.emap.biz.ws.ptype.ResultDocEnv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.slf4j.Logger;

import self.micromagic.cg.BeanTool;

/**
 * 用于描述复杂类型.
 */
public class ComplexTypeDesc implements ITypeDesc {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	private final String typeName;
	private final String typeDef;
	/**
	 * Array order sets the order in which fields are written to XML.
	 */
	private final FieldDesc[] fields;


	public ComplexTypeDesc(String typeName, String typeDef, FieldDesc... fields) {
		if (typeName == null) {
			throw new NullPointerException("The type name can't be null.");
		}
		this.typeName = typeName;
		this.typeDef = typeDef;
		this.fields = fields;
	}

	public int getFieldCount() {
		return fields.length;
	}

	public FieldDesc getFieldDesc(int index) {
		return fields[index];
	}

	/**
	 * 获得指定的字段.
	 *
	 * @param name       字段名
	 * @param throwError 当字段不存在时，是否报错
	 * @return 返回字段描述
	 */
	public FieldDesc getFieldDesc(String name, boolean throwError) {
		// Linear search; the first field with the name wins, and a null name never matches.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name)) {
				return fields[i];
			}
		}
		if (throwError) {
			throw new IllegalArgumentException("Not found field [" + name
					+ "] in type [" + this.getName() + "].");
		}
		return null;
	}

	public String getName() {
		return typeName;
	}

	@SuppressWarnings("unchecked")
	public <T> Class<T> getJavaType() {
		return (Class<T>) Map.class;
	}

	public Element convertTo(Object value, Element parent, String name, Namespace namespace) {
		Element result = WebServiceCreater.createElement(parent, name, namespace);
		// The element is created before the null check, so a null value still yields an element:
		// nil-marked when named, otherwise holding null conversions of the required fields only.
		if (value == null) {
			if (name != null) {
				result.addAttribute(WebServiceCaller.XSI_NIL, "true");
			} else {
				for (int i = 0; i < fields.length; i++) {
					FieldDesc f = this.getFieldDesc(i);
					if (!f.isRequired()) {
						continue;
					}
					f.getType().convertTo(null, result, f.getName(), namespace);
				}
			}
		} else {
			if (typeDef != null) {
				result.addAttribute(WebServiceCaller.XSI_TYPE, this.typeDef);
			}
			Map<String, ?> params = tran2Map(value);
			for (int i = 0; i < fields.length; i++) {
				FieldDesc f = this.getFieldDesc(i);
				ITypeDesc typeDesc = f.getType();
				try {
					Object v = params.get(f.getName());
					// Null values are skipped unless the field is required, in which case the
					// field's type decides how null is written.
					if (v != null || f.isRequired()) {
						typeDesc.convertTo(v, result, f.getName(), namespace);
					}
				} catch (RuntimeException ex) {
					// The failing field name is logged before the exception is rethrown unchanged.
					LOG.error("#E2140600056 Error in convert field ["
							+ f.getName() + "] for webservice action.");
					throw ex;
				}
			}
		}
		return result;
	}

	public Object convertToJSON(Object value) {
		Map<String, Object> map = null;
		// A null value gives null; otherwise only declared fields with non-null values are copied,
		// and extra map keys are dropped.
		if (value != null) {
			map = new HashMap<String, Object>();
			Map<String, ?> params = tran2Map(value);
			for (int i = 0; i < fields.length; i++) {
				FieldDesc f = this.getFieldDesc(i);
				ITypeDesc typeDesc = f.getType();
				try {
					Object v = params.get(f.getName());
					if (v != null) {
						map.put(f.getName(), typeDesc.convertToJSON(v));
					}
				} catch (RuntimeException ex) {
					LOG.error("#E2140600056 Error in convert field ["
							+ f.getName() + "] for webservice action.");
					throw ex;
				}
			}
		}
		return map;
	}

	public Object parseFrom(Element value, ResultDocEnv env) {
		return this.parseFrom0(value,
				(env == null ? new ResultDocEnv(value) : env));
	}

	/**
	 * 解析数据.
	 */
	protected Object parseFrom0(Element value, ResultDocEnv env) {
		Map<String, Object> result = new HashMap<String, Object>();
		Iterator<?> itr = value.elementIterator();
		Element e = null;
		// 展开的数组字段读完后多取出的下一个元素
		Element nextEl = null;
		String xiPrefix = env.getXiPrefix();
		// Loops while the iterator has more or an element was read ahead by parseFromOtherType, so
		// the sibling that ended an array run is not lost.
		while (nextEl != null || itr.hasNext()) {
			if (nextEl == null) {
				e = (Element) itr.next();
			} else {
				e = nextEl;
				nextEl = null;
			}
			String fieldName = e.getName();
			String type = e.attributeValue(env.getTypeName());
			// A null-marked element stores null under its name, even for names not declared as
			// fields.
			if (PrimitiveTypeDesc.checkNull(e, env)) {
				result.put(fieldName, null);
				continue;
			}
			if (type == null || !type.startsWith(xiPrefix)) {
				// Without a prefixed type the name must be a declared field; an unknown name
				// throws IllegalArgumentException from getFieldDesc.
				nextEl = this.parseFromOtherType(e, fieldName, type, itr, result, env);
			} else {
				FieldDesc f = this.getFieldDesc(fieldName, false);
				type = type.substring(xiPrefix.length());
				ITypeDesc typeDesc;
				// With a prefixed type, undeclared names are accepted and typed by
				// PrimitiveTypeManager; a declared field keeps its own type only when the names
				// match.
				if (f == null) {
					typeDesc = PrimitiveTypeManager.getType(type);
				} else {
					typeDesc = f.getType();
					if (!type.equals(typeDesc.getName())) {
						typeDesc = PrimitiveTypeManager.getType(type);
					}
				}
				// A repeated name overwrites the earlier value in the map.
				result.put(fieldName, typeDesc.parseFrom(e, env));
			}
		}
		return result;
	}

	private Element parseFromOtherType(Element e, String fieldName, String type, Iterator<?> itr, Map<String, Object> result, ResultDocEnv env) {
		Element nextEl = null;
		FieldDesc f = this.getFieldDesc(fieldName, true);
		ITypeDesc typeDesc = f.getType();
		Object tmpValue;
		if (typeDesc instanceof ArrayTypeDesc) {
			// An array field whose element is not typed as a soapenc array is read unwrapped: for
			// field a and children a, a, b, both a elements form the list and b is returned to be
			// parsed next.
			if (!isArrayType(type)) {
				List<Object> tmpList = new ArrayList<Object>();
				tmpList.add(e);
				while (itr.hasNext()) {
					Element tmp = (Element) itr.next();
					if (!tmp.getName().equals(f.getName())) {
						nextEl = tmp;
						break;
					}
					tmpList.add(tmp);
				}
				tmpValue = ((ArrayTypeDesc) typeDesc).parseFrom(tmpList, env);
			} else {
				// A typed Array element is a wrapper, so the array type parses its children as the
				// items.
				tmpValue = typeDesc.parseFrom(e, env);
			}
		} else {
			tmpValue = typeDesc.parseFrom(e, env);
		}
		result.put(fieldName, tmpValue);
		return nextEl;
	}

	public Object parseFromJSON(Object value) {
		Map<String, Object> map = null;
		if (value != null) {
			map = new HashMap<String, Object>();
			Map<String, ?> params = tran2Map(value);
			for (int i = 0; i < fields.length; i++) {
				FieldDesc f = this.getFieldDesc(i);
				ITypeDesc typeDesc = f.getType();
				Object v = params.get(f.getName());
				if (v != null) {
					map.put(f.getName(), typeDesc.parseFromJSON(v));
				}
			}
		}
		return map;
	}

	private static boolean isArrayType(String type) {
		// True for "Array" or any prefixed form such as "soapenc:Array"; null gives false.
		return "Array".equals(type) || (type != null && type.endsWith(":Array"));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> tran2Map(Object value) {
		// A Map is checked first, so it is never read as a bean; a String must parse to a JSON
		// object, and anything else throws.
		if (value instanceof Map) {
			return (Map<String, Object>) value;
		} else if (BeanTool.checkBean(value.getClass())) {
			return BeanTool.getBeanMap(value);
		} else if (value instanceof String) {
			Object tmp = JSONUtil.parse2Obj((String) value);
			if (tmp instanceof Map) {
				return (Map<String, Object>) tmp;
			}
		}
		throw new IllegalArgumentException("The value type [" + value.getClass()
				+ "] can't trans to map.");
	}

}
