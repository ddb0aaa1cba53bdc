/*
 * Container that loads the declared patterns field of Spring's PatternsRequestCondition by
 * reflection and makes it accessible, so EmapHandlerMapping can replace a condition's pattern set.
 * Any reflection failure is rethrown, wrapped by ExceptionWrapper.
 */
package org.springframework.emap;

import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.biz.container.AbstractContainer;

import java.lang.reflect.Field;

import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;

/**
 * 缓存PatternsRequestCondition中可写的patterns字段
 */
class PatternsFieldContainer extends AbstractContainer<Field> {

	public PatternsFieldContainer() {
		super(null, null, 300000L);
	}

	protected Field load() {
		try {
			Class<?> c = PatternsRequestCondition.class;
			Field f = c.getDeclaredField("patterns");
			f.setAccessible(true);
			return f;
		} catch (Exception ex) {
			throw ExceptionWrapper.wrapException(ex);
		}
	}

}
