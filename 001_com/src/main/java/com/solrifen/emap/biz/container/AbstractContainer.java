/*
 * Base for lazily loaded holders that expire when idle. get records the access time and reads the
 * volatile field without locking. It enters the instance lock and calls load only when nothing is
 * cached. Only a non-null load result registers the container with ContainerManager. After clear,
 * the next get loads again.
 */
package com.solrifen.emap.biz.container;

import com.solrifen.emap.pedestal.app.IEmapApp;

import self.micromagic.eterna.digester2.ConfigResource;

/**
 * 容器的基础实现.
 * 对象在第一次获取时通过load方法生成, 并将容器加入ContainerManager,
 * 空闲时间超过idleTime后, ContainerManager会将对象清除.
 *
 * @param <T> 容器中缓存的对象类型
 */
public abstract class AbstractContainer<T> implements IContainer<T> {

  /**
   * 容器所属的应用.
   */
  protected final IEmapApp app;

  /**
   * 生成对象使用的配置资源.
   */
  protected final ConfigResource res;

  /**
   * 缓存的对象.
   */
  protected volatile T obj;

  /**
   * 允许的空闲时间(毫秒).
   */
  private final long idleTime;

  /**
   * 最后一次获取对象的时间.
   */
  private volatile long lastAccess;

  protected AbstractContainer(IEmapApp app, ConfigResource res, long idleTime) {
    this.app = app;
    this.res = res;
    this.idleTime = idleTime;
    this.lastAccess = System.currentTimeMillis();
  }

  /**
   * 生成容器中的对象.
   */
  protected abstract T load();

  @Override
  public T get() {
    // Updated before the cache check, so every call, cached or not, postpones expiry.
    this.lastAccess = System.currentTimeMillis();
    T tmp = this.obj;
    if (tmp != null) {
      return tmp;
    }
    boolean loaded = false;
    synchronized (this) {
      tmp = this.obj;
      if (tmp == null) {
        this.obj = tmp = this.load();
        // A null result is neither cached nor registered, so the next get calls load again.
        loaded = tmp != null;
      }
    }
    if (loaded) {
      ContainerManager manager = ContainerManager.getInstance();
      if (manager != null) {
        // Called outside the lock, and again after every reload that follows a clear, so the same
        // container can be handed to addContainer more than once.
        manager.addContainer(this);
      }
    }
    return tmp;
  }

  @Override
  public IEmapApp getApp() {
    return this.app;
  }

  @Override
  public String getAppName() {
    return this.app == null ? null : this.app.getName();
  }

  @Override
  public ConfigResource getConfigResource() {
    return this.res;
  }

  @Override
  public boolean isTimeout(long now) {
    // A cleared or never-loaded container counts as timed out; e.g. with idleTime 60000 and the
    // last access at 1000, it times out once now is past 61000.
    return this.obj == null || now - this.lastAccess > this.idleTime;
  }

  @Override
  public void clear() {
    synchronized (this) {
      this.obj = null;
    }
  }

}
