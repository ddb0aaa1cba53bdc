/*
 * Holds a deferred startup task for one app container, with the id "app:" plus the app name.
 * prepareSysContainer orders these tasks in a list. initialize makes the app current, sets up its
 * environment data and starts it with the Spring context's class loader and servlet context.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.base.core.IEmapInitObj;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.pedestal.app.IEmapApp;

import org.springframework.web.context.WebApplicationContext;

import self.micromagic.eterna.model.AppData;

/**
 * app的初始化对象.
 */
class AppInitObj implements IEmapInitObj {

  private final String name;
  private final AbstractContainer app;
  private final WebApplicationContext spring;

  public AppInitObj(String appName, AbstractContainer app,
      WebApplicationContext spring) {
    this.name = "app:".concat(appName);
    this.app = app;
    this.spring = spring;
  }

  public AbstractContainer getApp() {
    return app;
  }

  @Override
  public String getId() {
    return this.name;
  }

  @Override
  public void initialize(AppData appData) {
    // The thread's context class loader and current app are saved and restored in finally, so a
    // failed start does not leave the thread bound to this app.
    Thread tmpThread = Thread.currentThread();
    ClassLoader oldLoader = tmpThread.getContextClassLoader();
    IEmapApp old = AppManager.currentExistsApp();
    try {
      AppManager.setCurrentApp(app);
      EnvironmentInfo.initEnvData(appData, app, null);
      app.initApp(spring, spring.getClassLoader(), spring.getServletContext());
    } finally {
      tmpThread.setContextClassLoader(oldLoader);
      AppManager.setCurrentApp(old);
    }
  }

}
