/*
 * Implements the bean-caller tag by resolving a method either as a static method of a named class
 * or as an instance method of a Spring bean from the current app. The resolved MethodInfo is
 * cached in the app cache under a key built from the tag attributes. The method is then invoked
 * with arguments derived from the page context, and any non-null result can be stored as a request
 * attribute, printed, or both.
 */
package com.solrifen.emap.tag;

import com.solrifen.emap.core.ext.BeanCallerTag;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.ref.ObjectRef;

public class InternalBeanCallerTag {

	private InternalBeanCallerTag() {}

	private static final String CACHE_PREFIX = "tag.call:";

	/**
	 * A null result is neither stored nor printed, and the tag body is always skipped.
	 */
	public static int doBeanCallerTag(BeanCallerTag tag, PageContext context) throws JspException {
		IEmapApp app = AppManager.currentApp();
		ObjectRef beanRef = new ObjectRef();
		String methodId = makeMethodId(tag, app, beanRef);
		Object bean = beanRef.getObject();

		Map<String, Object> cache = app.getCache();
		MethodInfo mInfo = (MethodInfo) cache.get(methodId);
		if (mInfo == null || !mInfo.isValid()) {
			// The check is repeated under the cache lock so that only one thread builds and stores
			// a MethodInfo per key; an entry whose isValid is false is rebuilt.
			synchronized (cache) {
				mInfo = (MethodInfo) cache.get(methodId);
				if (mInfo == null || !mInfo.isValid()) {
					// With no bean the method must be static on the named class; with a bean it
					// must be an instance method of the bean's runtime class.
					Class<?> tmpClass = (bean == null ? getClass(app, tag.getClassName()) : bean.getClass());
					mInfo = new MethodInfo(tmpClass, tag.getMethod(), bean == null, tag.getParams() != null);
					cache.put(methodId, mInfo);
				}
			}
		}
		Object result = mInfo.invoke(bean, context, tag.getParams());
		if (result != null) {
			if (tag.getVar() != null) {
				context.setAttribute(tag.getVar(), result, PageContext.REQUEST_SCOPE);
			}
			if (tag.isPrintResult()) {
				try {
					context.getOut().println(result);
				} catch (IOException ex) {
					throw new JspException(ex);
				}
			}
		}
		return BodyTagSupport.SKIP_BODY;
	}

	/**
	 * Example: method "load" with params set and className "a.B" gives
	 * "tag.call:/load/#param/a.B". Because className wins over id, the bean is fetched only when
	 * className is absent.
	 */
	private static String makeMethodId(BeanCallerTag tag, IEmapApp app, ObjectRef beanRef) {
		StringAppender buf = StringTool.createStringAppender();
		buf.append(CACHE_PREFIX).append('/').append(tag.getMethod());
		if (tag.getParams() != null) {
			buf.append('/').append("#param");
		}
		if (tag.getClassName() != null) {
			buf.append('/').append(tag.getClassName());
		} else if (tag.getId() != null) {
			buf.append('/').append('*').append(tag.getId());
			beanRef.setObject(app.getSpring().getBean(tag.getId()));
		} else {
			throw new IllegalArgumentException(
					"Attributes [id] and [className] are not setted.");
		}
		return buf.toString();
	}

	private static <T> Class<T> getClass(IEmapApp app, String className) throws JspException {
		try {
			return (Class<T>) Class.forName(className, true, app.getClassLoader());
		} catch (ClassNotFoundException ex) {
			throw new JspException(ex);
		}
	}

}
