/*
 * Describes a SOAP array type whose items share one element type. It turns arrays, collections,
 * iterators, enumerations or JSON list strings into XML elements or JSON lists, and parses XML
 * children or JSON lists back into ArrayLists. Every writer goes through tran2Itr to get one
 * iterator over the items and hands each item to the base type's converter. Whether items are
 * written bare or inside a soapenc:Array wrapper is fixed once in the constructor.
 */
package com.solrifen.emap.biz.ws;

import com.solrifen.emap.base.util.JSONUtil;
import com.solrifen.emap.biz.ws.ptype.PrimitiveTypeManager;
import com.solrifen.emap.biz.ws.ptype.ResultDocEnv;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.iterators.EnumerationIterator;
import org.dom4j.Element;
import org.dom4j.Namespace;

import self.micromagic.cg.ArrayTool;
import self.micromagic.cg.ClassGenerator;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

/**
 * 用于描述数组类型. (数组类型统一以List来存放)
 */
public class ArrayTypeDesc implements ITypeDesc {

	/**
	 * 以集合形式展开的数组类型名的后缀.
	 */
	public static final String COLLECTION_ARRAY_SUFFIX = "] wrapped";

	private final ITypeDesc baseType;
	private final Class<?> javaType;
	private final int arrayLevel;
	private final String typeName;
	/**
	 * True when items are written as repeated sibling elements instead of inside a wrapper
	 * element.
	 */
	private final boolean useCollection;


	public ArrayTypeDesc(ITypeDesc baseType, int arrayLevel, String arrayTypeName) {
		if (baseType == null) {
			throw new NullPointerException("The base type can't be null.");
		}
		if (arrayLevel <= 0) {
			throw new IllegalArgumentException("Error array level ["
					+ arrayLevel + "].");
		}
		this.baseType = baseType;
		this.javaType = Array.newInstance(baseType.getJavaType(), 0).getClass();
		this.arrayLevel = arrayLevel;
		StringAppender buf = StringTool.createStringAppender();
		buf.append(baseType.getName());
		// Appends one "[]" per level, so a base named "int" with level 2 gives "int[][]".
		for (int i = 0; i < arrayLevel; i++) {
			buf.append("[]");
		}
		this.typeName = buf.toString();
		// Only a non-empty name ending in "] wrapped" selects the unwrapped form; a null or any
		// other name keeps the wrapper.
		this.useCollection = !StringTool.isEmpty(arrayTypeName) && arrayTypeName.endsWith(COLLECTION_ARRAY_SUFFIX);
	}

	public int getArrayLevel() {
		return arrayLevel;
	}

	/**
	 * 获得最底层的元素类型.
	 */
	public ITypeDesc getBaseType() {
		return baseType;
	}

	public String getName() {
		return typeName;
	}

	@SuppressWarnings("unchecked")
	public <T> Class<T> getJavaType() {
		return (Class<T>) javaType;
	}

	public Element convertTo(Object value, Element parent, String name, Namespace namespace) {
		if (name == null) {
			throw new NullPointerException("The name can't be null in array type.");
		}
		if (value == null) {
			// A null array becomes one element marked xsi:nil, in either form.
			WebServiceCreater.createElement(parent, name, namespace).addAttribute(WebServiceCaller.XSI_NIL, "true");
		} else {
			if (useCollection) {
				Iterator<?> itr = tran2Itr(value);
				while (itr.hasNext()) {
					// Each item goes straight under parent with the array's own name, so three
					// items give three sibling elements and no container.
					baseType.convertTo(itr.next(), parent, name, namespace);
				}
			} else {
				Element arr = WebServiceCreater.createElement(parent, name, namespace);
				// The wrapper declares the soapenc prefix itself because the xsi:type value set
				// next uses that prefix.
				arr.addNamespace("soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
				arr.addAttribute(WebServiceCaller.XSI_TYPE, "soapenc:Array");
				Iterator<?> itr = tran2Itr(value);
				while (itr.hasNext()) {
					baseType.convertTo(itr.next(), arr, name, namespace);
				}
			}
		}
		// Returns parent, not the wrapper, so callers get back the element they passed in for both
		// forms.
		return parent;
	}

	public Object convertToJSON(Object value) {
		List<Object> list = new ArrayList<Object>();
		Iterator<?> itr = tran2Itr(value);
		while (itr.hasNext()) {
			list.add(this.baseType.convertToJSON(itr.next()));
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public Object parseFrom(Element value, ResultDocEnv env) {
		// Only the child elements are parsed, and a missing env is built from this element so the
		// xsi prefix can be read.
		return this.parseFrom(value.elements(),
				(env == null ? new ResultDocEnv(value) : env));
	}

	/**
	 * 解析数组数据.
	 */
	protected Object parseFrom(List<?> values, ResultDocEnv env) {
		List<Object> result = new ArrayList<Object>();
		Iterator<?> itr = values.iterator();
		String xiPrefix = env.getXiPrefix();
		while (itr.hasNext()) {
			Element e = (Element) itr.next();
			String type = e.attributeValue(WebServiceCaller.XSI_TYPE);
			// Items with no xsi:type, or one without the env's prefix, are parsed by the base
			// type.
			if (type == null || !type.startsWith(xiPrefix)) {
				result.add(this.baseType.parseFrom(e, env));
			} else {
				type = type.substring(xiPrefix.length());
				ITypeDesc typeDesc = this.baseType;
				// A typed item overrides the base type when the names differ: if the prefix were
				// "xsd:" and the base were "string", an item typed "xsd:int" is parsed by
				// PrimitiveTypeManager's "int" type.
				if (!type.equals(typeDesc.getName())) {
					typeDesc = PrimitiveTypeManager.getType(type);
				}
				result.add(typeDesc.parseFrom(e, env));
			}
		}
		return result;
	}

	public Object parseFromJSON(Object value) {
		List<Object> result = null;
		List<?> list = null;
		// A List is used as given; any other non-null value must be an Object[] or this cast
		// fails, and null yields null rather than an empty list.
		if (value instanceof List) {
			list = (List<?>) value;
		} else if (value != null) {
			list = Arrays.asList((Object[]) value);
		}
		if (list != null) {
			int count = list.size();
			result = new ArrayList<Object>(count);
			Iterator<?> itr = list.iterator();
			for (int i = 0; i < count; i++) {
				result.add(this.baseType.parseFromJSON(itr.next()));
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Iterator<Object> tran2Itr(Object value) {
		Object o = null;
		// Checks run in this order and the first match wins; a String is parsed as JSON and only a
		// JSON list is accepted, so other strings fall through to the exception below.
		if (value instanceof Collection) {
			o = ((Collection<Object>) value).iterator();
		} else if (value instanceof Iterable) {
			o = ((Iterable<Object>) value).iterator();
		} else if (value instanceof Iterator) {
			o = (Iterator<Object>) value;
		} else if (value instanceof Enumeration) {
			o = new EnumerationIterator(
					(Enumeration) value);
		} else if (value instanceof String) {
			Object tmp = JSONUtil.parse2Obj((String) value);
			if (tmp instanceof List) {
				o = ((List<Object>) tmp).iterator();
			}
		}
		if (o == null) {
			Class<?> type = value.getClass();
			if (ClassGenerator.isArray(type)) {
				Object obj = value;
				// Primitive arrays such as int[] cannot be cast to Object[], so they are wrapped
				// first; object arrays are used as they are.
				if (type.getComponentType().isPrimitive()) {
					obj = ArrayTool.wrapPrimitiveArray(1, value);
				}
				return Arrays.asList((Object[]) obj).iterator();
			}
			throw new IllegalArgumentException("The value type ["
					+ value.getClass()
					+ "] can't trans to iterator.");
		}
		return (Iterator<Object>) o;
	}

}
