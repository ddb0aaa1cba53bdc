/*
 * Runs a Runnable on another thread inside a given app's environment, acting as the creating
 * thread's user unless admin is requested. run() builds the thread environment through
 * EmapInitThread, initializes environment data and runs the task through AppManager.call; finally
 * releases the environment with any failure that occurred. Exceptions from the task are logged and
 * swallowed so the thread ends normally, while Errors are rethrown.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.pedestal.app.IAppCallback;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import org.dom4j.Element;
import org.slf4j.Logger;

import self.micromagic.eterna.model.AppData;

/**
 * 用于平台环境的回调函数.
 *
 */
class EnvRunnable implements Runnable {

    /**
     * createSlf4jLogger resolves its caller, so this logger is named after EnvRunnable.
     */
    private static final Logger LOG = EmapTool.createSlf4jLogger();

    private final Runnable base;
    private final IEmapApp app;
    private final IUser user;

    public EnvRunnable(Runnable base, IEmapApp app, boolean initAdmin) {
        if (base == null || app == null) {
            throw new NullPointerException("Param base or app can't be null.");
        }
        this.base = base;
        this.app = app;
        // Captured on the creating thread; null makes the worker set up an admin environment
        // instead.
        this.user = (initAdmin ? null : EmapInitThread.currentUser());
    }

    @Override
    public void run() {
        Throwable err = null;
        Element beginNode = null;
        AppData appData = AppData.getCurrentData();
        try {
            beginNode = EmapInitThread.makeThreadEnv(appData, user,
                    "runnable-thread", app.getName(), base.getClass().getName());
            EnvironmentInfo.initEnvData(appData, app, null);
            AppManager.call(app, new IAppCallback<Void>() {
                @Override
                public Void invoke() {
                    base.run();
                    return null;
                }
            });
        } catch (Exception ex) {
            err = ex;
            // The exception is not rethrown, but it is still passed to releaseThreadEnv through
            // err.
            LOG.error("Error in app [" + app.getName() + "]'s custom thread [" + base.getClass().getName() + "].", ex);
        } catch (Error ex) {
            err = ex;
            throw ex;
        } finally {
            EmapInitThread.releaseThreadEnv(appData, beginNode, err);
        }
    }

}
