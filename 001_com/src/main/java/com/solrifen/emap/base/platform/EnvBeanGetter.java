/*
 * Supplies a map of the current app's beans: init returns a new getter bound to
 * AppManager.currentApp() at that moment, while the instance it is called on keeps a null map.
 */
package com.solrifen.emap.base.platform;

import com.solrifen.emap.pedestal.core.AppManager;

import java.util.Map;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.MapGetter;
import self.micromagic.util.container.ValueContainerMap;

class EnvBeanGetter implements MapGetter {

  private Map<String, ?> envAppBeanMap;

  public Map getMap(AppData data) {
    return this.envAppBeanMap;
  }

  public boolean needInit() {
    return true;
  }

  public MapGetter init() {
    EnvBeanGetter tmp = new EnvBeanGetter();
    tmp.envAppBeanMap = ValueContainerMap.create(new EnvAppBeanContainer(AppManager.currentApp()));
    return tmp;
  }

}
