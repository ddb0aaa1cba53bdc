/*
 * Calls a method on a Spring bean from a named app. It finds the app, bean and method lazily and
 * hands each exec to a cached MethodInvokeOpt. When the resolved app is neither the current app
 * nor passes AppManager.isSuperApp, this object registers itself with ContainerManager as a
 * container. clear() drops the cached opt and app, and the next get resolves them again.
 */
package com.solrifen.emap.base.common;

import com.solrifen.emap.biz.container.ContainerManager;
import com.solrifen.emap.biz.container.IContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.expression.SpecialOpt;
import self.micromagic.util.ref.BooleanRef;
import self.micromagic.util.ref.ObjectRef;

/**
 * spring方法调用的操作.
 *
 */
class SpringInvokeOpt implements SpecialOpt, IContainer<MethodInvokeOpt> {

  public SpringInvokeOpt(String appName, String beanId, String methodName, int paramCount) {
    this.appName = appName;
    this.beanId = beanId;
    this.methodName = methodName;
    this.paramCount = paramCount;
    // Resolving eagerly makes a missing app, bean or method fail when the expression is built.
    this.get();
  }

  public Object exec(Object[] args) {
    return this.get().exec(args);
  }

  /**
   * The cached opt is checked once without the lock and again inside it, so only one thread
   * resolves. Registration with ContainerManager happens outside the lock, and only in the thread
   * that did the resolving.
   */
  public MethodInvokeOpt get() {
    MethodInvokeOpt tmp = this.opt;
    if (tmp != null) {
      return tmp;
    }

    boolean toContainerManager = false;
    synchronized (this) {
      tmp = this.opt;
      if (tmp == null) {
        BooleanRef currentApp = new BooleanRef(false);
        ObjectRef appRef = new ObjectRef();
        this.opt = tmp = this.getInvokeOptFromApp(appRef, currentApp);
        if (tmp != null) {
          this.app = (IEmapApp) appRef.getObject();
          toContainerManager = !currentApp.value;
        }
      }
    }

    if (toContainerManager) {
      ContainerManager.getInstance().addContainer(this);
    }

    return tmp;
  }

  /**
   * The app is accepted if it is valid, or if it is the current app even when it is not valid.
   * Otherwise the method throws with the app's status, or "null" when the app is unknown.
   * currentApp is set to true when the app is the current one or passes isSuperApp.
   */
  private MethodInvokeOpt getInvokeOptFromApp(ObjectRef app, BooleanRef currentApp) {
    IEmapApp tmpApp = AppManager.getInstance().getApp(this.appName);
    IEmapApp current = AppManager.currentApp();
    currentApp.value = (tmpApp == current);
    if (tmpApp != null && (tmpApp.isValid() || currentApp.value)) {
      app.setObject(tmpApp);
      Object obj = tmpApp.getSpring().getBean(this.beanId);
      MethodInvokeOpt result = new MethodInvokeOpt(obj, methodName, paramCount);
      if (!currentApp.value) {
        currentApp.value = AppManager.isSuperApp(current, tmpApp);
      }
      return result;
    }
    throw new EternaException(
        "#E2140600019 Not found app [" + this.appName + "]("
            + (tmpApp == null ? "null" : tmpApp.getStatus()) + ").");
  }

  public boolean isStabile() {
    return false;
  }

  public String getAppName() {
    return this.appName;
  }

  public IEmapApp getApp() {
    return this.app;
  }

  @Override
  public ConfigResource getConfigResource() {
    return null;
  }

  @Override
  public boolean isTimeout(long now) {
    // Reports timeout before the first resolution and after clear, because app is null in both
    // states.
    return this.app == null;
  }

  @Override
  public void clear() {
    this.opt = null;
    this.app = null;
  }

  private final String appName;
  private final String beanId;
  private final String methodName;
  private final int paramCount;
  private IEmapApp app;
  private MethodInvokeOpt opt;

}
