/*
 * Keeps the registered system apps in priority order and flattens their app listeners and
 * controller supervisers into arrays, which are rebuilt on every add or remove. It also acts as an
 * app listener itself: action records which app names are initialized and forwards each event to
 * all collected listeners. When an added or removed system app has listeners, those listeners are
 * run for every currently initialized app. Adding fires AFTER_INITIALIZED and removing fires
 * BEFORE_DESTROY, outside the lock, with errors only logged. Listeners run in list order for
 * initialize and config-change events and in reverse order for all other types.
 */
package com.solrifen.emap.pedestal.app.impl;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.mvc.IControllerSuperviser;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppListener;
import com.solrifen.emap.pedestal.core.AppManager;
import com.solrifen.emap.pedestal.core.SysAppConfig;
import com.solrifen.emap.pedestal.core.SysContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class SysAppHelper
    implements IEmapAppListener, ISysConst
{
  private static final Logger LOG = EmapTool.createSlf4jLogger();
  /**
   * Updated only in action: names are added on AFTER_INITIALIZED and removed on BEFORE_DESTROY.
   */
  private final Set<String> initializedAppNames = new HashSet<String>();
  /**
   * Kept sorted by ascending priority; apps of equal priority keep the order in which they were
   * added.
   */
  private final List<SysContainer> sysApps = new LinkedList<SysContainer>();
  /**
   * flushSysAppCache swaps in new arrays rather than editing these, so a reference taken under the
   * lock, as in action, can be iterated after the lock is released.
   */
  private IEmapAppListener[] appListeners = new IEmapAppListener[0];
  private IControllerSuperviser[] controllerSupervisers = new IControllerSuperviser[0];

  public IControllerSuperviser[] getControllerSupervisers()
  {
    return this.controllerSupervisers;
  }

  public void addSysApp(SysContainer sysApp)
  {
    List<String> appNames = null;
    IEmapAppListener[] listenerArr;
    synchronized (this)
    {
      this.addSysApp0(sysApp);
      flushSysAppCache();
      SysAppConfig config = sysApp.getSysAppConfig();
      listenerArr = config.getAppListeners();
      if (listenerArr != null)
      {
        // A copy is taken so the names can be walked outside the lock while action keeps changing
        // the set.
        appNames = new ArrayList<String>(this.initializedAppNames);
      }
    }
    if (listenerArr != null)
    {
      // Listeners of a newly added app catch up on apps that were initialized before it; failures
      // are logged, not thrown.
      fireInitializedAppListener(sysApp.getManager(), IEmapAppListener.Type.AFTER_INITIALIZED,
          listenerArr, appNames, false);
    }
  }

  /**
   * Example: with priorities [1,3,5], adding 4 stops at 5, steps back and inserts, giving
   * [1,3,4,5]; adding 3 goes after the existing 3, since only a strictly smaller priority stops
   * the scan; adding 6 is appended.
   */
  private void addSysApp0(SysContainer sysApp)
  {
    ListIterator<SysContainer> litr = this.sysApps.listIterator();
    while (litr.hasNext())
    {
      SysContainer one = litr.next();
      if (sysApp.getPriority() < one.getPriority())
      {
        // next has already moved past the larger element, so stepping back is what puts the new
        // app before it rather than after it.
        litr.previous();
        litr.add(sysApp);
        return;
      }
    }
    this.sysApps.add(sysApp);
  }

  public void removeSysApp(SysContainer sysApp)
  {
    List<String> appNames = null;
    IEmapAppListener[] listenerArr;
    synchronized (this)
    {
      this.sysApps.remove(sysApp);
      flushSysAppCache();
      SysAppConfig config = sysApp.getSysAppConfig();
      listenerArr = config.getAppListeners();
      if (listenerArr != null)
      {
        appNames = new ArrayList<String>(this.initializedAppNames);
      }
    }
    if (listenerArr != null)
    {
      // Listeners of the app being removed get BEFORE_DESTROY for every initialized app, after the
      // app has left the list.
      fireInitializedAppListener(sysApp.getManager(), IEmapAppListener.Type.BEFORE_DESTROY,
          listenerArr, appNames, false);
    }
  }

  private void flushSysAppCache()
  {
    // The arrays follow the priority order of sysApps, and null entries are dropped.
    List<IEmapAppListener> tmpListeners = new ArrayList<IEmapAppListener>();
    List<IControllerSuperviser> tmpSpvers = new ArrayList<IControllerSuperviser>();
    for (SysContainer sysApp : this.sysApps)
    {
      SysAppConfig config = sysApp.getSysAppConfig();
      arrayToList(config.getAppListeners(), tmpListeners);
      arrayToList(config.getControllerSupervisers(), tmpSpvers);
    }
    IEmapAppListener[] alsArr = new IEmapAppListener[tmpListeners.size()];
    alsArr = tmpListeners.toArray(alsArr);
    this.appListeners = alsArr;
    IControllerSuperviser[] cssArr = new IControllerSuperviser[tmpSpvers.size()];
    cssArr = tmpSpvers.toArray(cssArr);
    this.controllerSupervisers = cssArr;
  }

  private static <T> void arrayToList(T[] array, List<T> list)
  {
    // A null array adds nothing, and null elements are skipped.
    if (array == null)
    {
      return;
    }
    for (int i = 0; i < array.length; i++)
    {
      T one = array[i];
      if (one != null)
      {
        list.add(one);
      }
    }
  }

  /**
   * Copies the reloadable flag and makes new arrays holding the same listener and superviser
   * objects; null or empty arrays are not set on the copy.
   */
  public static SysAppConfig copyConfig(SysAppConfig config)
  {
    SysAppConfig newConfig = new SysAppConfig();
    newConfig.setReloadable(config.isReloadable());
    IEmapAppListener[] listenerArr = config.getAppListeners();
    if (listenerArr != null && listenerArr.length > 0)
    {
      IEmapAppListener[] newArr = new IEmapAppListener[listenerArr.length];
      System.arraycopy(listenerArr, 0, newArr, 0, newArr.length);
      newConfig.setAppListener(newArr);
    }
    IControllerSuperviser[] spverArr = config.getControllerSupervisers();
    if (spverArr != null && spverArr.length > 0)
    {
      IControllerSuperviser[] newArr = new IControllerSuperviser[spverArr.length];
      System.arraycopy(spverArr, 0, newArr, 0, newArr.length);
      newConfig.setControllerSuperviser(newArr);
    }
    return newConfig;
  }

  public void action(IEmapApp app, IEmapAppListener.Type type)
  {
    IEmapAppListener[] listeners;
    synchronized (this)
    {
      listeners = this.appListeners;
      // The name is recorded before the listeners run, so it stays recorded even if a listener
      // then throws.
      if (type == IEmapAppListener.Type.AFTER_INITIALIZED)
      {
        this.initializedAppNames.add(app.getName());
      }
      else if (type == IEmapAppListener.Type.BEFORE_DESTROY)
      {
        this.initializedAppNames.remove(app.getName());
      }
    }
    // needThrow is true here, so the first failing listener stops the rest, and its exception
    // reaches the caller wrapped.
    fireAppListener(app, type, listeners, true);
  }

  private void fireInitializedAppListener(AppManager manager, IEmapAppListener.Type type,
      IEmapAppListener[] listeners, List<String> appNames, boolean needThrow)
  {
    for (String appName : appNames)
    {
      IEmapApp app = manager.getApp(appName);
      // Apps the manager no longer knows are skipped.
      if (app == null)
      {
        continue;
      }
      fireAppListener(app, type, listeners, needThrow);
    }
  }

  private static void fireAppListener(IEmapApp app, IEmapAppListener.Type type,
      IEmapAppListener[] listeners, boolean needThrow)
  {
    // With listeners A,B: initialize and config-change events call A then B, while any other type
    // calls B then A, so teardown mirrors setup.
    if (type == IEmapAppListener.Type.AFTER_INITIALIZED
        || type == IEmapAppListener.Type.AFTER_CONFIG_CHANGED)
    {
      for (int i = 0; i < listeners.length; i++)
      {
        fireAppListener0(app, type, listeners[i], needThrow);
      }
    }
    else
    {
      for (int i = listeners.length - 1; i >= 0; i--)
      {
        fireAppListener0(app, type, listeners[i], needThrow);
      }
    }
  }

  private static void fireAppListener0(IEmapApp app, IEmapAppListener.Type type,
      IEmapAppListener listener, boolean needThrow)
  {
    try
    {
      listener.action(app, type);
    }
    catch (Exception ex)
    {
      if (needThrow)
      {
        throw ExceptionWrapper.wrapException(ex);
      }
      // Reached only when needThrow is false: the error is logged and the next listener still
      // runs.
      String msg = "{-EMAP_ALERM-} Fire app listener [" + listener.getClass() + "] with type ["
          + type + "] error.";
      LOG.error(msg, ex);
    }
  }

}
