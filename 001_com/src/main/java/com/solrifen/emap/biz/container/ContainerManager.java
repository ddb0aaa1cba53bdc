/*
 * Keeps a weak registry of containers, each stamped with a version value, and on a schedule clears
 * those that report a timeout and drops them from the registry. A thread-local flag is set for the
 * duration of any clearing, so code reached from IContainer.clear can detect it through
 * isClearTask. The static instance is only available after Spring has called afterPropertiesSet.
 */
package com.solrifen.emap.biz.container;

import com.solrifen.emap.base.event.EventItem;
import com.solrifen.emap.biz.task.IEmapTask;
import com.solrifen.emap.biz.task.TaskScheduled;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * 容器管理器.
 * 对加入管理器的容器进行统一的管理.
 */
@Component
public class ContainerManager implements IEmapTask, InitializingBean {
  private static final int CLEAR_BATCH_SIZE = 128;

  private static ContainerManager instance;
  /**
   * 是否进行清理的标志.
   */
  private static ThreadLocal<Boolean> managerFlag = new ThreadLocal<>();

  /**
   * 加入管理器的容器.
   */
  private final Map<IContainer<?>, Long> containers = new WeakHashMap<>();

  private Long version = new Long(System.currentTimeMillis());

  public static ContainerManager getInstance() {
    return instance;
  }

  public static boolean isClearTask() {
    return managerFlag.get() != null;
  }

  /**
   * 清除空闲的容器.
   */
  @TaskScheduled(cluster = false, cron = "53 0/2 * * * ?")
  public void clearIdleContainer() {
    // Runs at second 53 of every even minute; an empty registry skips the scan, but
    // EventItem.checkKeepTime still runs.
    boolean empty;
    synchronized (this.containers) {
      empty = this.containers.isEmpty();
    }
    if (!empty) {
      managerFlag.set(Boolean.TRUE);
      try {
        long now = System.currentTimeMillis();
        List<IContainer<?>> list;
        synchronized (this.containers) {
          // Containers added from here on get version now+1, which doClearIdle reads as added
          // after this scan started.
          this.version = new Long(now + 1);
          list = new ArrayList<>(containers.keySet());
        }
        List<IContainer<?>> clears = new ArrayList<>();
        for (IContainer<?> c : list) {
          if (c.isTimeout(now)) {
            c.clear();
            clears.add(c);
            // Flushing every 128 cleared containers keeps each locked removal pass short and
            // empties the clears list.
            if (clears.size() >= CLEAR_BATCH_SIZE) {
              doClearIdle(clears, now);
            }
          }
        }
        doClearIdle(clears, now);
      } finally {
        managerFlag.remove();
      }
    }
    EventItem.checkKeepTime();
  }

  private void doClearIdle(List<IContainer<?>> clears, long now) {
    synchronized (this.containers) {
      for (IContainer<?> c : clears) {
        Long v = this.containers.remove(c);
        // Worked case: a scan at now=1000 sets version 1001; a timed-out container re-added during
        // clearing carries 1001 and is put back, while one still carrying an older stamp is
        // dropped.
        if (v != null && v > now) {
          this.containers.put(c, v);
        }
      }
    }
    clears.clear();
  }

  /**
   * 清除所有的容器.
   */
  public void clearAllContainer() {
    managerFlag.set(Boolean.TRUE);
    try {
      List<IContainer<?>> list;
      synchronized (this.containers) {
        // Snapshot and empty the registry under the lock, then call clear outside it so container
        // code never runs while the lock is held.
        list = new ArrayList<>(containers.keySet());
        this.containers.clear();
      }
      for (IContainer<?> c : list) {
        c.clear();
      }
    } finally {
      managerFlag.remove();
    }
  }

  /**
   * 清除某个应用程序中的所有容器.
   */
  public void clearAppContainer(IEmapApp app) {
    if (app == null) {
      return;
    }
    managerFlag.set(Boolean.TRUE);
    try {
      List<IContainer<?>> list = new ArrayList<>(32);
      synchronized (this.containers) {
        Iterator<IContainer<?>> itr = this.containers.keySet().iterator();
        while (itr.hasNext()) {
          IContainer<?> c = itr.next();
          // Matches the application by identity, not by equals.
          if (c.getApp() == app) {
            list.add(c);
            itr.remove();
          }
        }
      }
      for (IContainer<?> c : list) {
        c.clear();
      }
    } finally {
      managerFlag.remove();
    }
  }

  /**
   * 加入一个容器.
   */
  public void addContainer(IContainer<?> container) {
    if (container != null) {
      synchronized (this.containers) {
        this.containers.put(container, this.version);
      }
    }
  }

  /**
   * 删除一个容器.
   */
  public void removeContainer(IContainer<?> container) {
    if (container != null) {
      synchronized (this.containers) {
        this.containers.remove(container);
      }
    }
  }

  @Override
  public void afterPropertiesSet() {
    synchronized (ContainerManager.class) {
      // The first bean initialized becomes the shared instance; later ones are ignored.
      if (instance == null) {
        instance = this;
      }
    }
  }

}
