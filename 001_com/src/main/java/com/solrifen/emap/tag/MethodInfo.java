/*
 * Resolves one public method by name on a class and prepares, for each declared parameter, a
 * getter that builds the argument from the page context and the tag's parameter string. invoke
 * then gathers the arguments in order and calls the method through a generated proxy. Both working
 * fields are transient, so after deserialization isValid reports false and callers must rebuild
 * the instance.
 */
package com.solrifen.emap.tag;

import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import self.micromagic.cg.proxy.MethodProxy;
import self.micromagic.cg.proxy.ProxyTool;
import self.micromagic.eterna.share.EternaException;

class MethodInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 绑定的方法.
	 */
	private transient MethodProxy method;

	/**
	 * 所有参数的参数值构造器.
	 */
	private transient ParamGetter[] paramGetters;

	/**
	 * Throws EternaException when no method matches, when more than one matches, or when any
	 * parameter type has no getter.
	 */
	public MethodInfo(Class<?> type, String methodName, boolean needStatic, boolean needParam) {
		Method m = findMethod(type, methodName, needStatic, needParam);
		this.method = ProxyTool.createMethodProxy(m);

		Class<?>[] types = m.getParameterTypes();
		this.paramGetters = new ParamGetter[types.length];
		for (int i = 0; i < types.length; i++) {
			this.paramGetters[i] = createParamGetter(types[i], m);
		}
	}

	/**
	 * Only exact types match, so a parameter declared as HashMap, Object or CharSequence is
	 * rejected.
	 */
	private static ParamGetter createParamGetter(Class<?> type, Method method) {
		ParamGetter result = null;
		if (type == HttpServletRequest.class || type == ServletRequest.class) {
			result = ReqParamGetter.INSTANCE;
		} else if (type == HttpServletResponse.class || type == ServletResponse.class) {
			result = RespParamGetter.INSTANCE;
		} else if (type == JspContext.class || type == PageContext.class) {
			result = ContextParamGetter.INSTANCE;
		} else if (type == Writer.class || type == JspWriter.class) {
			result = OutParamGetter.INSTANCE;
		} else if (type == String.class) {
			result = StrParamGetter.INSTANCE;
		} else if (type == Map.class) {
			result = MapParamGetter.INSTANCE;
		}
		if (result != null) {
			return result;
		} else {
			throw new EternaException(
					"Error param type [" + type.getName() + "] in class [" + method.getDeclaringClass().getName()
							+ "]'s method [" + method.getName() + "].");
		}
	}

	/**
	 * With params, at least one String or Map parameter is required; without them, none is
	 * allowed. Example: m(HttpServletRequest, String) matches only when params are given.
	 */
	private static boolean checkParam(Method m, boolean needParam) {
		Class<?>[] types = m.getParameterTypes();
		if (needParam) {
			for (int i = 0; i < types.length; i++) {
				if (types[i] == String.class || types[i] == Map.class) {
					return true;
				}
			}
			return false;
		} else {
			for (int i = 0; i < types.length; i++) {
				if (types[i] == String.class || types[i] == Map.class) {
					return false;
				}
			}
			return true;
		}
	}

	private static Method findMethod(Class<?> type, String methodName, boolean needStatic, boolean needParam) {
		// getMethods covers public methods only, including inherited ones.
		Method[] methods = type.getMethods();
		Method result = null;
		for (Method m : methods) {
			// True for static methods when needStatic is set, and for instance methods otherwise.
			if (needStatic ^ !Modifier.isStatic(m.getModifiers())) {
				if (methodName.equals(m.getName())) {
					if (checkParam(m, needParam)) {
						// Two overloads that both pass the filters are ambiguous and rejected.
						if (result != null) {
							throw new EternaException(
									"There are more then one method [" + methodName + "] in class [" + type.getName()
											+ "].");
						}
						result = m;
					}
				}
			}
		}
		if (result != null) {
			return result;
		}
		throw new EternaException("Not found method [" + methodName + ", needParam:" + needParam + "] in class ["
				+ type.getName() + "].");
	}

	/**
	 * Every getter receives the same params string, so a method with both a String and a Map
	 * parameter gets the raw form and the parsed form.
	 */
	public Object invoke(Object obj, PageContext context, String params) throws JspException {
		Object[] args = new Object[this.paramGetters.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = this.paramGetters[i].getParam(context, params);
		}
		try {
			return this.method.invoke(obj, args);
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new JspException(ex);
		}
	}

	public boolean isValid() {
		return this.method != null;
	}

}
