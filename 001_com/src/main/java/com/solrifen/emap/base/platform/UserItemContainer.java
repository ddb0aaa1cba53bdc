/*
 * Presents an IUser's items as a ValueContainer, with string keys and string values. Writes store
 * value.toString(), so 5 becomes "5". A null value, or a removal, sets the item to null. The
 * container cannot list its keys, so entries can only be reached by looking up a known key.
 */
package com.solrifen.emap.base.platform;

import com.solrifen.emap.auth.IUser;

import java.util.Collections;
import java.util.Enumeration;

import self.micromagic.util.container.ValueContainer;

/**
 * 用户数据的值获取类
 *
 */
class UserItemContainer implements ValueContainer {
  private final IUser user;

  public UserItemContainer(IUser user) {
    this.user = user;
  }

  public Object getValue(Object key) {
    return this.user.getItem((String)key);
  }

  public boolean containsKey(Object key) {
    // A key counts as present only when its item is non-null, so a removed item reports false.
    return (this.user.getItem((String)key) != null);
  }

  public void setValue(Object key, Object value) {
    this.user.setItem((String)key, (value == null ? null : value.toString()));
  }

  public void removeValue(Object key) {
    this.user.setItem((String)key, null);
  }

  public Enumeration getKeys() {
    return Collections.enumeration(Collections.<String>emptyList());
  }

  public Object[] getKeyValuePairs() {
    return null;
  }

}
