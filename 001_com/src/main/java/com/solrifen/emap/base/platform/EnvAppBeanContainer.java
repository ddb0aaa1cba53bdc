/*
 * Presents the Spring beans of one app as a read-only ValueContainer keyed by bean name. getValue
 * serves from a per-container cache; otherwise it fetches the bean by name, stores it as a
 * BeanTool bean map when checkBean accepts its class or as the object itself otherwise, and caches
 * that. A missing bean or any lookup failure becomes an EternaException, which containsKey turns
 * into false. Writes and removals are unsupported and no keys are listed.
 */
package com.solrifen.emap.base.platform;

import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import self.micromagic.cg.BeanTool;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.container.ValueContainer;

public class EnvAppBeanContainer implements ValueContainer {

  private final IEmapApp app;
  private final Map<String, Object> beanCache = new HashMap<String, Object>(8);

  public EnvAppBeanContainer(IEmapApp app) {
    this.app = app;
  }

  public Object getValue(Object key) {
    Object tmp = this.beanCache.get(key);
    if (tmp != null) {
      return tmp;
    }
    try {
      // Keys must be Strings; any other key fails the cast and is reported as a missing bean.
      Object bean = this.app.getSpring().getBean((String) key);
      if (bean == null) {
        throw new EternaException("Not found bean [" + key + "] in app [" + this.app.getName() + "].");
      }
      if (BeanTool.checkBean(bean.getClass())) {
        tmp = BeanTool.getBeanMap(bean);
      } else {
        tmp = bean;
      }
      synchronized (this.beanCache) {
        this.beanCache.put((String) key, tmp);
      }
      return tmp;
    } catch (Exception ex) {
      throw new EternaException("Not found bean [" + key + "] in app [" + this.app.getName() + "].", ex);
    }
  }

  public boolean containsKey(Object key) {
    try {
      return this.getValue(key) != null;
    } catch (EternaException ex) {
      return false;
    }
  }

  public void setValue(Object key, Object value) {
    throw new UnsupportedOperationException();
  }

  public void removeValue(Object key) {
    throw new UnsupportedOperationException();
  }

  public Enumeration getKeys() {
    return Collections.enumeration(Collections.emptyList());
  }

  public Object[] getKeyValuePairs() {
    return null;
  }

}
