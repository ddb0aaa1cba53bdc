/*
 * Bean factory whose type lookups return an empty name array when ClassTool reports that the
 * requested type is not in this factory's bean class loader; otherwise the standard lookup runs.
 */
package org.springframework.emap;

import com.solrifen.emap.base.common.ClassTool;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import self.micromagic.util.StringTool;

/**
 * eMap版的DefaultListableBeanFactory, 类加载器中不包含所需类型时返回空的bean名称列表
 * <br>
 *
 */
public class EmapListableBeanFactory extends DefaultListableBeanFactory {

	public EmapListableBeanFactory(BeanFactory parentBeanFactory) {
		super(parentBeanFactory);
	}

	@Override
	public String[] getBeanNamesForType(Class<?> type,
			boolean includeNonSingletons, boolean allowEagerInit) {
		if (!ClassTool.containsClass(this.getBeanClassLoader(), type)) {
			return StringTool.EMPTY_STRING_ARRAY;
		}
		return super.getBeanNamesForType(type, includeNonSingletons, allowEagerInit);
	}

}
