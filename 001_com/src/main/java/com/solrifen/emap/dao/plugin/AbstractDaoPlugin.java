/*
 * Base container that looks up a plugin bean by id in a named app's Spring context and wraps it in
 * a PluginConfigImpl with parsed attributes. That pair is cached for repeated dao calls. get
 * builds the cache lazily under a lock and may register the container with ContainerManager. clear
 * drops the cache, after which isTimeout reports true and the next get resolves again. Each
 * subclass adapts the cached plugin to one eterna interface.
 */
package com.solrifen.emap.dao.plugin;

import com.solrifen.emap.biz.container.ContainerManager;
import com.solrifen.emap.biz.container.IContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

/**
 * 提供缓存功能的插件容器，容器具有如下特征：
 * <pre>
 * 1. 缓存插件对象及其生成的配置对象。
 * 2. 缓存的对象在应用失效或不是当前应用的超应用时，将自动允许被清除。
 * </pre>
 *
 * @param <T> 配置中使用的数据对象类型
 * @param <P> 此容器持有的插件类型
 */
public abstract class AbstractDaoPlugin<T, P extends IDaoPlugin> implements IContainer<PluginConfigImpl<T, P>> {

    private final String appName;
    private final String beanId;
    private final String attrConfig;
    private final IEmapApp currentApp;

    // 以下字段的值会随着缓存状态更新
    private IEmapApp app;
    private PluginConfigImpl<T, P> pluginConfig;
    private EternaFactory factory;

    /**
     * units is the parsed name: index 1 is the app name, 2 the bean id and the optional 3 the
     * attribute text. At least three entries are required.
     */
    public AbstractDaoPlugin(String[] units, boolean init) {
        this.appName = units[1].intern();
        this.beanId = units[2];
        this.attrConfig = units.length > 3 ? units[3] : null;
        // With init, the app current at construction is kept for later clearing decisions. Without
        // it the lookup runs right away, so a missing app throws here.
        if (init) {
            this.currentApp = AppManager.currentApp();
        }
        else {
            this.currentApp = null;

            // 不初始化时，在此立即尝试获取所持有的插件，以检查配置是否有效
            this.get();
        }
    }

    public boolean initialize(EternaFactory factory) {
        // 如果是初始化过的容器则返回true
        boolean result = this.factory != null;

        // 只处理首次初始化，后面的初始化都忽略
        if (!result) {
            // Stored before get, so a config built by this call receives this factory. Later calls
            // return true and change nothing.
            this.factory = factory;

            // 获取所持有的插件及配置(如果还没有的话)
            this.get();
        }

        return result;
    }

    public EternaFactory getFactory() {
        return this.factory;
    }

    public String getName() {
        return this.beanId;
    }

    @Override
    public ConfigResource getConfigResource() {
        // 固定返回null，因为不需要
        return null;
    }

    @Override
    public String getAppName() {
        return this.appName;
    }

    @Override
    public IEmapApp getApp() {
        return this.app;
    }

    @Override
    public PluginConfigImpl<T, P> get() {
        // Unlocked fast path; the re-check inside the lock keeps two threads from each building a
        // config.
        PluginConfigImpl<T, P> tmp = this.pluginConfig;
        if (tmp != null) {
            return tmp;
        }

        // 在同步块中构造插件所持有的实例及配置属性
        boolean toContainerManager = false;
        synchronized (this) {
            tmp = this.pluginConfig;
            if (tmp != null) {
                return tmp;
            }

            // 从应用的spring中获取插件，其生命周期跟应用一致
            P plugin = this.getObjFromApp();
            // Without a current app (containers made with init false) nothing is cached and null
            // is returned, once the app lookup has passed.
            if (currentApp != null) {
                toContainerManager = this.needClear();
                // 实例化插件配置
                tmp = new PluginConfigImpl<T, P>(plugin, factory, this.attrConfig);
                // 初始化插件所持有的实例
                plugin.initialize(tmp);
                // Assigned only after plugin.initialize has run on the new config.
                this.pluginConfig = tmp;
            }
        }

        // 当容器需要被清理时，添加到清理管理器中
        if (toContainerManager) {
            // Registered after leaving the lock, so ContainerManager is not called while this
            // container's monitor is held.
            ContainerManager.getInstance().addContainer(this);
        }

        return tmp;
    }

    @SuppressWarnings("unchecked")
    private P getObjFromApp() {
        P result = null;
        IEmapApp tmpApp = AppManager.getInstance().getApp(this.appName);
        // An invalid app is still accepted when it is the current app; any other missing or
        // invalid app throws, with its status in the message.
        if (tmpApp == null || (!tmpApp.isValid() && tmpApp != AppManager.currentApp())) {
            throw new EternaException("Not found app [" + this.appName + "]("
                    + (tmpApp == null ? "null" : tmpApp.getStatus()) + ").");
        }
        result = (P) tmpApp.getSpring().getBean(this.beanId);
        this.app = tmpApp;
        return result;
    }

    private boolean needClear() {
        // True unless the plugin's app is the current app itself and isSuperApp(currentApp, app)
        // also holds.
        return this.app != this.currentApp || !AppManager.isSuperApp(this.currentApp, this.app);
    }

    @Override
    public void clear() {
        // After this, isTimeout returns true and the next get looks up the app and bean again.
        this.app = null;
        this.pluginConfig = null;
    }

    @Override
    public boolean isTimeout(long now) {
        return this.app == null;
    }

}
