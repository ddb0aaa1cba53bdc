/*
 * Gives a plugin its factory, its string attributes and their names, and a settable handler of
 * type T.
 */
package com.solrifen.emap.base.platform;

import self.micromagic.eterna.share.EternaFactory;

/**
 * Eterna插件的配置对象
 */
public interface IEmapPluginConfig<T> {

  EternaFactory getFactory();

  String getAttribute(String key);

  String[] getAttributeNames();

  T getHandler();

  void setHandler(T handler);

}
