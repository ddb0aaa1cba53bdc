/*
 * Lets Eterna look up objects from the Spring ApplicationContext. When Spring injects the context,
 * the finder registers itself in the global factory container under EXT_FLAG, and from then on
 * findObject and isSingleton delegate to that context.
 */
package com.solrifen.emap.base.platform;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.share.ExtObjectFinder;
import self.micromagic.eterna.share.FactoryContainer;

/**
 * Spring ext对象的查找器
 */
@Service
public class SpringObjFinder implements ExtObjectFinder, ApplicationContextAware {
  public static final String EXT_FLAG = "ext.spring";
  private ApplicationContext context;

  public SpringObjFinder() {
  }

  /**
   * Used outside Spring. It sets the context directly but does not register the finder in the
   * global container.
   */
  public SpringObjFinder(ApplicationContext context) {
    this.context = context;
  }

  public Object findObject(String id) {
    return context.getBean(id);
  }

  /**
   * Three-state result: TRUE or FALSE for a bean that exists, and null when the context has no
   * bean with that id.
   */
  public Boolean isSingleton(String id) {
    if (context.containsBean(id)) {
      return (context.isSingleton(id) ? Boolean.TRUE : Boolean.FALSE);
    } else {
      return null;
    }
  }

  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.context = applicationContext;
    FactoryContainer globalContainer = ContainerManager.getGlobalContainer();
    globalContainer.setAttribute(EXT_FLAG, this);
  }
}
