/*
 * Wraps a Callable so it can run on another thread inside a given app's environment, with the
 * submitting thread's user unless admin is requested. The constructor runs on the submitting
 * thread and captures that user and, when requested, that thread's AppData. call() either builds a
 * fresh thread environment through EmapInitThread or reuses the captured AppData. In the reuse
 * case it swaps out the transaction container and auth-user cache slots, runs the task through
 * AppManager.call, and in finally ends the transaction and puts the saved slots back.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.mvc.CurrentThread;
import com.solrifen.emap.pedestal.app.IAppCallback;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.concurrent.Callable;

import org.dom4j.Element;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.container.ThreadCache;

/**
 * 用于平台环境的回调函数.
 *
 */
class EnvCallabale<T> implements Callable<T>, ISysConst {

    /**
     * One DaoService instance is shared by every wrapper and is used only to end transactions on
     * the copied-data path.
     */
    private static DaoService daoService = new DaoService();

    private final Callable<T> base;
    private final IEmapApp app;
    private final IUser user;
    /**
     * 拷贝数据时的当前数据对象
     */
    private final AppData nowData;

    public EnvCallabale(
            Callable<T> base, IEmapApp app, boolean initAdmin, boolean copyAppData) {
        if (base == null || app == null) {
            throw new NullPointerException("Param base or app can't be null.");
        }
        if (copyAppData) {
            // Read on the submitting thread. The wrapper keeps this AppData object itself, which
            // is why call() saves and restores the cache slots it changes.
            AppData appData = AppData.getCurrentData();
            this.nowData = appData;
            EnvironmentInfo.create(appData);
        } else {
            this.nowData = null;
        }
        this.base = base;
        this.app = app;
        // A null user later means admin initialization.
        this.user = (initAdmin ? null : EmapInitThread.currentUser());
    }

    @Override
    public T call() throws Exception {
        Throwable err = null;
        Element beginNode = null;
        ThreadCache threadCache = null;
        Object oldContainer = null;
        Object oldUser = null;
        AppData appData;
        if (nowData == null) {
            appData = AppData.getCurrentData();
        } else {
            appData = nowData;
            // The container slot is saved and cleared so that the task runs with its own
            // container; endForCopyData restores it after daoService.endTrans.
            oldContainer = appData.caches[TRANSACTION_CONTAINER];
            appData.caches[TRANSACTION_CONTAINER] = null;
            threadCache = ThreadCache.getInstance();
            // Registers the captured AppData as this worker thread's current data until
            // endForCopyData removes it.
            threadCache.setProperty("eterna.model.APP_DATA", appData);
        }
        try {
            if (nowData == null) {
                beginNode = EmapInitThread.makeThreadEnv(appData, user,
                        "callable-thread", app.getName(), base.getClass().getName());
                EnvironmentInfo.initEnvData(appData, app, null);
            } else {
                oldUser = appData.caches[AUTH_USER];
                appData.caches[AUTH_USER] = null;
                if (user != null) {
                    CurrentThread.init(user);
                } else {
                    CurrentThread.initAdmin(appData);
                }
                IUser tmpUser = CurrentThread.getUser();
                // NULL_USER fills the slot when no user was set up, so the cache never holds a
                // plain null here.
                appData.caches[AUTH_USER] = (tmpUser == null ? NULL_USER : tmpUser);
            }
            return AppManager.call(app, new IAppCallback<T>() {
                @Override
                public T invoke() throws Exception {
                    return base.call();
                }
            });
        } catch (Exception ex) {
            // Both catch blocks only record the failure for finally and rethrow it, so success is
            // passed to endTrans as err == null.
            err = ex;
            throw ex;
        } catch (Error ex) {
            err = ex;
            throw ex;
        } finally {
            if (nowData == null) {
                EmapInitThread.releaseThreadEnv(appData, beginNode, err);
            } else {
                endForCopyData(appData, err == null, oldUser, oldContainer, threadCache);
            }
        }
    }

    private static void endForCopyData(AppData appData, boolean success, Object oldUser,
            Object oldContainer, ThreadCache threadCache) {
        // The nested finally restores the saved slots and unregisters the AppData even when ending
        // the transaction or clearing CurrentThread throws.
        try {
            daoService.endTrans(appData, success);
            CurrentThread.clear();
        } finally {
            appData.caches[TRANSACTION_CONTAINER] = oldContainer;
            appData.caches[AUTH_USER] = oldUser;
            threadCache.removeProperty("eterna.model.APP_DATA");
        }
    }

}
