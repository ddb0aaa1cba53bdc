/*
 * Reads a configuration value from the app that was current when the operator was created. It uses
 * either resolved or raw lookup, with an optional default value.
 */
package com.solrifen.emap.base.common;

import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.expression.SpecialOpt;
import self.micromagic.util.PropertiesManager;
import self.micromagic.util.converter.BooleanConverter;

/**
 * 获取配置的操作.
 *
 */
class PropertyGetOpt implements SpecialOpt {

  /**
   * Checks here that a property name is present, so a missing name fails when the expression is
   * built rather than when it runs.
   */
  public PropertyGetOpt(Object[] args) {
    if (args == null || args.length == 0 || args[0] == null) {
      throw new EternaException(
          "#E2140600056 Not found parameter [property name] in opt [" + MemberOptCreater.PROPERTY_GET_NAME + "].");
    }
    this.app = AppManager.currentApp();
  }

  /**
   * The argument forms are: (name); (name, Boolean), which sets only the resolve flag; (name,
   * default); and (name, default, resolve). For example, ("a.b", "x", false) does a raw lookup of
   * a.b with default "x". With three arguments, a Boolean second argument is taken as the default
   * text.
   */
  public Object exec(Object[] args) {
    String name = args[0].toString();
    String defaultValue = null;
    boolean needResolve = true;
    if (args.length > 1) {
      if (args.length == 2 && args[1] instanceof Boolean) {
        needResolve = ((Boolean) args[1]).booleanValue();
      } else {
        defaultValue = args[1].toString();
      }
      if (args.length > 2) {
        needResolve = BooleanConverter.toBoolean(args[2]);
      }
    }
    PropertiesManager config = this.app.getConfig();
    return needResolve ? config.getResolvedProperty(name, defaultValue)
        : config.getProperty(name, defaultValue);
  }

  public boolean isStabile() {
    return false;
  }

  private final IEmapApp app;

}
