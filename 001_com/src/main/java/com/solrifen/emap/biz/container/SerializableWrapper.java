/*
 * Holds an object in a transient field, so serializing the wrapper writes nothing of it and get
 * returns null after deserialization.
 */
package com.solrifen.emap.biz.container;

import java.io.Serializable;

/**
 * 可序列化对象的包装类.
 *
 * @param <T> 要包装的类型对象
 */
public class SerializableWrapper<T> implements Serializable {
  private static final long serialVersionUID = 3073938877061237786L;

  /**
   * 包装的对象.
   */
  private transient T obj;

  public SerializableWrapper(T obj) {
    this.obj = obj;
  }

  public T get() {
    return this.obj;
  }

}
