/*
 * Base for items that gives typed readers over named attributes: the key, required and security
 * flags and the data size. The helpers return false or the given default when an attribute is
 * absent.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.model2.IEmapItem;

/**
 * 项目的基类.
 */
public abstract class AbstractItem implements IEmapItem {

  public boolean isKey() {
    return getBooleanAttrValue(this, "isKey");
  }

  public boolean isRequired() {
    return getBooleanAttrValue(this, "web.required");
  }

  public int getDataSize() {
    return getIntAttrValue(this, "web.dataSize", -1);
  }

  public boolean needSecurity() {
    return getBooleanAttrValue(this, "needSecurity");
  }

  /**
   * An Integer is returned as is. An int[] of length 2 gives its first value plus one when its
   * second value is positive, so {10, 2} gives 11 and {10, 0} gives 10. Any other type or length
   * gives defaultValue.
   */
  static int getIntAttrValue(IEmapItem item, String name, int defaultValue) {
    Object obj = item.getAttribute(name);
    if (obj == null) {
      return defaultValue;
    }
    if (obj instanceof Integer) {
      return ((Integer) obj).intValue();
    }
    if (obj instanceof int[]) {
      int[] arr = (int[]) obj;
      if (arr.length == 2) {
        return arr[0] + (arr[1] > 0 ? 1 : 0);
      }
    }
    return defaultValue;
  }

  static boolean getBooleanAttrValue(IEmapItem item, String name) {
    // A missing value means false, and a value that is not a Boolean throws ClassCastException.
    Boolean b = (Boolean) item.getAttribute(name);
    return (b == null ? false : b.booleanValue());
  }

}
