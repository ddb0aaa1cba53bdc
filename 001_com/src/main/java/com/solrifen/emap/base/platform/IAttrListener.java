/*
 * Callback given an attribute's name, its value and the global AttributeManager.
 */
package com.solrifen.emap.base.platform;

import self.micromagic.eterna.share.AttributeManager;

public interface IAttrListener {

  void includeAttr(String attrName, Object attrValue, AttributeManager global);

}
