/*
 * XML web application context whose refresh builds an EmapListableBeanFactory over the parent's
 * factory, so bean type lookups go through its class loader check.
 */
package org.springframework.emap;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * <p>Title: 基于XML格式的web应用上下文</p>
 * <p>Description: 主要是为了使用EmapListableBeanFactory来扫描bean</p>
 */
public class EmapWebApplicationContext
		extends XmlWebApplicationContext {

	protected DefaultListableBeanFactory createBeanFactory() {
		return new EmapListableBeanFactory(
				this.getInternalParentBeanFactory());
	}

}
