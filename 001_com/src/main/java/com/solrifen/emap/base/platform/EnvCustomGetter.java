/*
 * Builds one EnvCustom bean map on the first getMap call and returns it for every later call,
 * whatever the AppData; init returns this same instance.
 */
package com.solrifen.emap.base.platform;

import java.util.Map;

import self.micromagic.cg.BeanTool;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.MapGetter;

class EnvCustomGetter implements MapGetter {

  private Map<String, ?> envCustomMap;

  public Map getMap(AppData data) {
    Map tmp = this.envCustomMap;
    if (tmp == null) {
      this.envCustomMap = tmp = BeanTool.getBeanMap(new EnvCustom());
    }
    return tmp;
  }

  public boolean needInit() {
    return false;
  }

  public MapGetter init() {
    return this;
  }

}
