/*
 * Gives static access to the platform's root Spring ApplicationContext, fetched from EmapContext
 * on every call, so no context is cached here. Lookups by name let Spring's BeansException through
 * when the bean is missing, while the lookup by type turns a missing bean into null. Registration
 * needs the context to be a ConfigurableApplicationContext. Registering a bean definition also
 * needs its bean factory to be a BeanDefinitionRegistry; otherwise IllegalStateException is
 * thrown.
 */
package com.solrifen.emap.base.util;

import com.solrifen.emap.base.core.EmapContext;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 对平台根spring容器的操作工具类.
 */
public final class SpringUtil {
  private SpringUtil() {
  }

  /**
   * 根据名称获取根spring容器中的bean.
   */
  public static Object getBean(String name) throws BeansException {
    return getContext().getBean(name);
  }

  /**
   * 根据名称及类型获取根spring容器中的bean.
   */
  public static <T> T getBean(String name, Class<T> type) throws BeansException {
    return getContext().getBean(name, type);
  }

  /**
   * 根据类型获取根spring容器中的bean, 不存在时返回null.
   */
  public static <T> T getBean(Class<T> type) throws BeansException {
    try {
      // NoUniqueBeanDefinitionException extends NoSuchBeanDefinitionException, so when several
      // beans match the type the result is also null.
      return getContext().getBean(type);
    } catch (NoSuchBeanDefinitionException ex) {
      return null;
    }
  }

  /**
   * 在根spring容器中注册一个单例对象.
   */
  public static void registerSingleton(String name, Object obj) {
    getBeanFactory().registerSingleton(name, obj);
  }

  /**
   * 在根spring容器中注册一个bean的定义.
   */
  public static void registerBeanDefinition(String name, BeanDefinition definition) {
    ConfigurableListableBeanFactory factory = getBeanFactory();
    // The check is on the factory, not the context, because only a factory that is a
    // BeanDefinitionRegistry accepts definitions.
    if (!(factory instanceof BeanDefinitionRegistry)) {
      throw new IllegalStateException("The root spring bean factory ["
          + factory.getClass().getName() + "] can't register bean definition.");
    }
    ((BeanDefinitionRegistry) factory).registerBeanDefinition(name, definition);
  }

  private static ApplicationContext getContext() {
    return EmapContext.getApplicationContext();
  }

  private static ConfigurableListableBeanFactory getBeanFactory() {
    ApplicationContext context = getContext();
    if (context instanceof ConfigurableApplicationContext) {
      return ((ConfigurableApplicationContext) context).getBeanFactory();
    }
    throw new IllegalStateException("The root spring context ["
        + context.getClass().getName() + "] can't register bean.");
  }
}
