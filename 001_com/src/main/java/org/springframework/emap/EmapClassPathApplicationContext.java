/*
 * Spring XML classpath context that sits under a parent context and builds its beans with
 * EmapListableBeanFactory. When the flag is set, asking for the bean names of IEmapTask merges the
 * names from this context and from its parent. Every other type lookup uses the standard
 * behaviour.
 */
package org.springframework.emap;

import com.solrifen.emap.biz.task.IEmapTask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * eMap版的ClassPathXmlApplicationContext, 用于父子容器的支持
 * <br>
 *
 */
public class EmapClassPathApplicationContext extends ClassPathXmlApplicationContext {

	private final boolean beanNamesForTypeWithParent;

	public EmapClassPathApplicationContext(
			ApplicationContext parent,
			boolean beanNamesForTypeWithParent) {
		super(parent);
		this.beanNamesForTypeWithParent = beanNamesForTypeWithParent;
	}

	@Override
	public String[] getBeanNamesForType(Class<?> type) {
		if (beanNamesForTypeWithParent && type == IEmapTask.class) {
			Set<String> set = new HashSet<String>();
			set.addAll(Arrays.asList(super.getBeanNamesForType(type)));
			// The flag assumes a parent was given. The HashSet drops names found in both contexts,
			// so the order of the returned array is not defined.
			set.addAll(Arrays.asList(this.getParent().getBeanNamesForType(type)));
			return set.toArray(new String[set.size()]);
		} else {
			return super.getBeanNamesForType(type);
		}
	}

	@Override
	protected DefaultListableBeanFactory createBeanFactory() {
		// Spring's refresh calls this hook, so the factory of this context runs its type lookups
		// through the class loader check.
		return new EmapListableBeanFactory(this.getInternalParentBeanFactory());
	}

}
