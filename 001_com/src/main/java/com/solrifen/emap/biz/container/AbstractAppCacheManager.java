/*
 * Lazily creates one cached object per application and stores it in the application's cache map
 * under cacheFlag. Each such map is also remembered through a weak reference, so destroy can
 * remove the entry from every map still alive. Subclasses supply the object through
 * makeAppCacheObject. getAppCacheObject locks the app map and then the manager, while destroy
 * locks the manager only to copy the list and then locks each map separately, so the two locks are
 * never taken in opposite order.
 */
package com.solrifen.emap.biz.container;

import com.solrifen.emap.base.platform.IEmapComponent;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 应用级缓存管理的抽象类.
 *
 * @param <T> 缓存对象类型
 */
public abstract class AbstractAppCacheManager<T> implements IEmapComponent {
  /**
   * 此缓存在app缓存中的标识.
   */
  protected final String cacheFlag;

  /**
   * 检查应用程序缓存的容量阀值.
   */
  protected final int checkSize;

  /**
   * 缓存的应用程序上下文列表.
   */
  private final List<Reference<Map<String, Object>>> appCacheList = new ArrayList<>();

  /**
   * 标识中是否已消毁.
   */
  private boolean destroyed;

  /**
   * 创建应用级缓存管理.
   * @param flag 此缓存在app缓存中的标识.
   * @param checkSize 检查应用程序缓存的容量阀值.
   */
  public AbstractAppCacheManager(String flag, int checkSize) {
    this.cacheFlag = flag;
    this.checkSize = checkSize;
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  /**
   * 创建用于缓存的对象.
   */
  protected abstract T makeAppCacheObject(IEmapApp app);

  /**
   * 获取用于缓存的对象.
   */
  protected T getAppCacheObject(IEmapApp app) {
    Map<String, Object> appCache = app.getCache();
    // Unlocked fast path; the lookup is repeated inside the lock so two threads cannot both create
    // the object.
    T obj = (T) appCache.get(cacheFlag);
    if (obj != null) {
      return obj;
    }
    synchronized (appCache) {
      obj = (T) appCache.get(cacheFlag);
      if (obj == null) {
        obj = this.makeAppCacheObject(app);
        this.addAppCacheObject(appCache, obj);
      }
    }
    return obj;
  }

  private void addAppCacheObject(Map<String, Object> appCache, T obj) {
    synchronized (this) {
      // After destroy the new object is still returned to the caller but is not cached, so each
      // later call creates another.
      if (this.destroyed) {
        return;
      }
      appCache.put(this.cacheFlag, obj);
      // Once the list exceeds checkSize, the slot of a map that has already been collected is
      // reused instead of growing the list.
      if (this.appCacheList.size() > this.checkSize) {
        ListIterator<Reference<Map<String, Object>>> litr = this.appCacheList.listIterator();
        Reference<Map<String, Object>> ref;
        while (litr.hasNext()) {
          ref = litr.next();
          if (ref.get() == null) {
            litr.set(new WeakReference<Map<String, Object>>(appCache));
            return;
          }
        }
      }
      this.appCacheList.add(new WeakReference<Map<String, Object>>(appCache));
    }
  }

  @Override
  public void init() {
  }

  @Override
  public void destroy() {
    List<Reference<Map<String, Object>>> refs;
    synchronized (this) {
      this.destroyed = true;
      refs = new ArrayList<>(this.appCacheList);
    }
    Map<String, Object> appCache;
    for (Reference<Map<String, Object>> ref : refs) {
      appCache = ref.get();
      if (appCache != null) {
        synchronized (appCache) {
          appCache.remove(this.cacheFlag);
        }
      }
    }
  }

}
