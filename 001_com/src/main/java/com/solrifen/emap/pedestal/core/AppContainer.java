/*
 * Manages one application directory: it builds a class loader from extension directories and the
 * app root, loads the app's config, copies its JSPs into the servlet context and starts a Spring
 * context and component beans on top of the parent app's. initAppExt must run initExtDirs before
 * initAppProperties, because both the flag data and the parent choice come from the extension
 * directories, and the parent must be initialized and valid before initContext0 builds on its
 * Spring context and class loader. checkAndReload compares the newest config and web file time
 * with the time recorded at startup, then either reloads the whole app or only rescans JSPs,
 * reloads app.properties and empties the web resource cache. Web paths are resolved through a
 * cache of hits and misses and fall back to the parent app when extendWeb is set. Shutdown
 * destroys components before the Spring context is closed, and destroyExt then moves the app back
 * under the root app.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.base.common.DataBaseVersionChecker;
import com.solrifen.emap.base.common.FileTool;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.platform.IEmapComponent;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.pedestal.app.AppSyncTask;
import com.solrifen.emap.pedestal.app.IAppCallback;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.springframework.beans.factory.HierarchicalBeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.emap.EmapListableBeanFactory;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.PropertiesManager;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.BooleanConverter;

/**
 * 容器服务类.
 */
public class AppContainer extends AbstractContainer implements IEmapApp, ISysConst {
    private static final Logger LOG = EmapTool.createSlf4jLogger();

    /**
     * Relative to an app or extension directory; getAppConfigFile tries each extension directory
     * in extDirs order before the app root, so an extension's app.properties takes precedence.
     */
    public static final String APP_CONFIG_FILE = "classes" + File.separator + "app.properties";
    public static final String APP_INFO_FILE = "app_info.xml";

    public static final String APP_INFO_CN = "appCN";
    public static final String APP_INFO_CER = "appInfo.CER";
    public static final String APP_INFO_API_HOST = "appInfo.API_HOST";
    public static final String APP_INFO_SERVICE_MAP = "appInfo.serviceMap";
    public static final String APP_INFO_ID = "appInfo.id";
    public static final String APP_INFO_TOKEN = "appInfo.token";
    public static final String APP_INFO_EXT = "appInfo.EXT";

    /**
     * jsp在weapp下的根目录.
     */
    public static final String JSP_ROOT = "/WEB-INF/eapp_jsp/";


    /**
     * Key in the flag data that names the parent app; initAppProperties resolves it through the
     * manager and throws if no app has that name.
     */
    static final String PARENT_FLAG = "parent";

    /**
     * Web path prefix that maps straight into the web directory; getWebRes strips it instead of
     * turning every '*' into '/'.
     */
    private static final String DEFAULT_MODULE_PREFIX = "*default/";

    /**
     * 用于缓存web资源的空对象标记.
     */
    private static final Object NULL_RES = new Object();

    /**
     * web资源缓存的最大数量.
     */
    private static final int MAX_WEB_RES_COUNT = 3072;

    /**
     * web资源checksum的分隔符.
     */
    private static final String CHECK_SUM_SPLIT = "___";


    /**
     * 与配置资源相关的扩展名.
     */
    private static final String[] CONFIG_RES_EXTS = new String[]{
        ".edm", ".epm", ".edmx", ".epmx", ".eda", ".aflow", ".class", ".ea", ".dic", ".xml", ".config"
    };

    /**
     * 与web资源相关的扩展名.
     */
    private static final String[] WEB_RES_EXTS = new String[]{
        ".epg"
    };

    /**
     * app的路径.
     */
    private File appRoot;

    /**
     * app的名称.
     */
    private String name;

    /**
     * app的id.
     */
    private String id;

    /**
     * app的版本.
     */
    private String version;

    /**
     * Stays V1_APP unless the flag data has a non-empty "type" entry.
     */
    private EmapAppType type = EmapAppType.V1_APP;

    /**
     * app的父应用.
     */
    private IEmapApp parentApp;

    /**
     * 是否复用父应用的web.
     */
    private boolean extendWeb;

    /**
     * 数据源id.
     */
    private String dsId;

    /**
     * 是否需要检查多部件上传的标记.
     */
    private boolean checkMultipart = true;

    /**
     * app的子应用.
     */
    private final List<IEmapApp> subApps = new ArrayList<IEmapApp>(3);


    /**
     * app的扩展目录列表.
     */
    private File[] extDirs = FileTool.EMPTY_FILE_ARRAY;

    /**
     * 缓存的web资源.
     */
    private final Map<String, Object> webResCache = new HashMap<String, Object>();

    /**
     * 用于容纳jsp的路径.
     */
    private File contextJSP;

    /**
     * web的checksum值.
     */
    private String webCheckSum;

    /**
     * web资源的路径.
     */
    private File webRoot;

    /**
     * app的配置参数.
     */
    private PropertiesManager config;

    /**
     * app的配置参数.
     */
    private Map<String, Object> appProperties;

    /**
     * 加载config资源文件时, 最后修改时间.
     */
    private long configLastModified = -1;

    /**
     * app的类加载器.
     */
    private ClassLoader classLoader;
    /**
     * Newest config or web file time seen at the end of initContext0, and -1 before that;
     * checkAndReload reloads the whole app when it finds a newer file.
     */
    private long configResLastModified = -1;

    /**
     * 与app关联的组件.
     */
    private final Map<String, IEmapComponent> components = new HashMap<String, IEmapComponent>();

    /**
     * Only directory apps are accepted; a plain-file root throws UnsupportedOperationException
     * before appRoot or name is set. The parent given here can be replaced later by
     * initAppProperties.
     */
    AppContainer(AppManager manager, IEmapApp parent, File root, String appName) {
        super(manager);
        this.parentApp = parent;
        if (root.isDirectory()) {
            this.appRoot = root;
            this.name = appName;
        } else {
            throw new UnsupportedOperationException("Now not support zip app.");
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getId() {
        return this.id;
    }

    void setId(String id) {
        this.id = id;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    @Override
    public EmapAppType getType() {
        return this.type;
    }

    @Override
    public File getPath() {
        return this.appRoot;
    }

    @Override
    public IEmapApp getParent() {
        return this.parentApp;
    }

    @Override
    public boolean isExtendWeb() {
        return this.extendWeb;
    }

    /**
     * Keeps both sides of the parent link in step: the app leaves the old parent's sub list and
     * joins the new one's, each only where that side is an AppContainer. Passing the current
     * parent does nothing, which is what stops changeSubApp from adding the same app twice.
     */
    protected void setParentApp(IEmapApp parent) {
        if (parent != this.parentApp) {
            if (this.parentApp instanceof AppContainer) {
                ((AppContainer) this.parentApp).changeSubApp(this, true);
            }
            if (parent instanceof AppContainer) {
                ((AppContainer) parent).changeSubApp(this, false);
            }

            this.parentApp = parent;
        }
    }

    /**
     * The unlocked isEmpty test is a fast path. The size is read again under the lock, so a list
     * emptied in between still gives the shared empty array. The result is a snapshot that callers
     * can iterate while subs change.
     */
    IEmapApp[] getSubs() {
        if (this.subApps.isEmpty()) {
            return AppManager.EMPTY_APP_ARRAY;
        }
        synchronized (this.subApps) {
            int size = this.subApps.size();
            return size == 0 ? AppManager.EMPTY_APP_ARRAY : this.subApps.toArray(new IEmapApp[size]);
        }
    }

    /**
     * Uses the same lock as getSubs. add does not check for duplicates, so callers must avoid
     * adding an app that is already listed.
     */
    void changeSubApp(IEmapApp app, boolean remove) {
        synchronized (this.subApps) {
            if (remove) {
                this.subApps.remove(app);
            } else {
                this.subApps.add(app);
            }
        }
    }

    @Override
    public String getDataSourceId() {
        return this.dsId;
    }

    /**
     * Drops the loader, config and properties and empties the web cache. Moving the app under the
     * root app also removes it from its former parent's sub list. Always returns true.
     */
    @Override
    protected boolean destroyExt() {
        this.classLoader = null;
        this.config = null;
        this.appProperties = null;
        this.setParentApp(this.getManager().getRootApp(false));
        synchronized (this.webResCache) {
            this.webResCache.clear();
        }
        return true;
    }

    @Override
    protected void closeSpring(ApplicationContext spring) {
        // Components are destroyed while the Spring context that holds them is still open. Then
        // the type caches of every ancestor bean factory are cleared, and only after that is the
        // context closed.
        this.destroyComponents();
        this.clearParentSpringTypeCache(spring);

        if (spring instanceof ConfigurableApplicationContext) {
            ((ConfigurableApplicationContext) spring).close();
        }
    }

    /**
     * Walks up the parent chain. For each parent that is a DefaultListableBeanFactory, or an
     * AbstractApplicationContext whose bean factory is one, that factory's type cache is cleared.
     * Recursion continues from the factory reached and stops at the first parent that is not a
     * ListableBeanFactory. Example: for app context, then parent app context, then root context,
     * the parent's factory is cleared and then the root's.
     */
    private void clearParentSpringTypeCache(ListableBeanFactory spring) {
        if (spring instanceof HierarchicalBeanFactory) {
            Object parentBeanFactory = ((HierarchicalBeanFactory) spring).getParentBeanFactory();
            if (parentBeanFactory instanceof ListableBeanFactory) {
                if (parentBeanFactory instanceof DefaultListableBeanFactory) {
                    this.clearBeanFactoryTypeCache(parentBeanFactory);
                } else if (parentBeanFactory instanceof AbstractApplicationContext) {
                    parentBeanFactory = ((AbstractApplicationContext) parentBeanFactory).getBeanFactory();
                    if (parentBeanFactory instanceof DefaultListableBeanFactory) {
                        this.clearBeanFactoryTypeCache(parentBeanFactory);
                    }
                }
                this.clearParentSpringTypeCache((ListableBeanFactory) parentBeanFactory);
            }
        }
    }

    /**
     * Looks up clearByTypeCache with getDeclaredMethod on the object's own class, which does not
     * search superclasses, makes it accessible and invokes it. Any failure, including a missing
     * method, is only logged. EmapListableBeanFactory instances are left alone.
     */
    private void clearBeanFactoryTypeCache(Object obj) {
        if (obj instanceof EmapListableBeanFactory) {
            return;
        }
        try {
            Class<?> objType = obj.getClass();
            Method clearTypeCache = objType.getDeclaredMethod("clearByTypeCache");
            clearTypeCache.setAccessible(true);
            clearTypeCache.invoke(obj);
        } catch (Exception ex) {
            String msg = "Error in clear spring type cache in app [" + this.getName() + "].";
            LOG.error(msg, ex);
        }
    }

    @Override
    public void checkAndReload() {
        // Example: if a .edm file under classes is saved after startup, its time exceeds
        // configResLastModified and reload() runs instead of the light check.
        long tmp = this.getLastModified(CONFIG_RES_EXTS, WEB_RES_EXTS);
        if (tmp > this.configResLastModified) {
            this.reload();
        } else {
            // An app that is not valid gets neither a reload nor a check.
            if (!this.isValid()) {
                return;
            }
            AppManager.call(this, new IAppCallback<Void>() {
                @Override
                public Void invoke() {
                    AppContainer.this.checkApp();
                    return null;
                }
            });
        }
    }

    /**
     * Light refresh: rescan JSPs, where errors are only logged; reload app.properties if its time
     * changed; empty the web resource cache so edited web files are found again.
     */
    private void checkApp() {
        try {
            this.scanJSP();
        } catch (IOException ex) {
            LOG.error("Error in scan app [" + this.name + "]'s jsp.", ex);
        }
        // configLastModified stays -1 when there was no app.properties at init; config is then the
        // parent's manager, and an app.properties added later is not picked up here.
        if (this.configLastModified != -1) {
            File appConfigFile = this.getAppConfigFile();
            long tmp = appConfigFile == null ? -1 : appConfigFile.lastModified();
            // If the file has been deleted, getAppConfigFile returns null, tmp becomes -1 and
            // nothing is reloaded.
            if (tmp != this.configLastModified && tmp != -1) {
                this.config.reload(false, null);
                this.configLastModified = tmp;
            }
        }
        synchronized (this.webResCache) {
            this.webResCache.clear();
        }
        // 通知集群中的其他节点检查该应用
        if (EmapContext.isCluster() && !AppSyncTask.isSyncTask()) {
            // Broadcast only in cluster mode and not while running as a sync task, so a check
            // received from another node is not sent on again.
            AppSyncTask.getInstance().addSyncInfo("ROOT", null, "check,".concat(this.getName()));
        }
    }

    /**
     * The IOException from reading properties is only logged at debug level, and init goes on with
     * defaults. The parent is read after initAppProperties because that method may change it, and
     * it is initialized before this app is built on its Spring context and loader.
     */
    @Override
    protected void initAppExt(ApplicationContext spring, ClassLoader loader, ServletContext context) {
        this.initExtDirs();
        try {
            this.initAppProperties();
        } catch (IOException ex) {
            LOG.debug("ignore", ex);
        }
        IEmapApp parent = this.getParent();
        parent.checkInitialized();
        if (parent.isValid()) {
            this.initApp0(parent.getSpring(), parent.getClassLoader(), context);
        } else {
            throw new EternaException("The app [" + this.getName() + "]'s parent [" + parent.getName() + "] is invalid("
                    + parent.getStatus() + ").");
        }
    }

    /**
     * initContext0 replaces the thread's context class loader; finally puts the caller's loader
     * back, even on failure. Exceptions are rethrown wrapped. AFTER_INITIALIZED fires only after a
     * complete, successful init.
     */
    private void initApp0(ApplicationContext parentSpring, ClassLoader parentLoader, ServletContext context) {
        Thread tmpThread = Thread.currentThread();
        ClassLoader oldLoader = tmpThread.getContextClassLoader();
        try {
            // Set before initContext0 because copyJSP, scanJSP and the web lookups read it.
            this.webRoot = new File(this.appRoot, "web");
            this.initContext0(parentSpring, parentLoader, context);
            this.getManager().fireAction(this, IEmapAppListener.Type.AFTER_INITIALIZED);
        } catch (Exception ex) {
            throw ExceptionWrapper.wrapException(ex);
        } finally {
            tmpThread.setContextClassLoader(oldLoader);
        }
    }

    /**
     * Returns null before the properties are read or when none were found.
     */
    public Object getAppProperty(String name) {
        Map<String, ?> tmp = this.appProperties;
        return tmp == null ? null : tmp.get(name);
    }

    /**
     * The flag data is read from the app and its extension directories. A named parent must
     * already be known to the manager; when none is named, or there is no flag data, the app is
     * attached to the root app. The data source id falls back to the parent's only after the
     * parent is settled, so it comes from the final parent.
     */
    private void initAppProperties() throws IOException {
        boolean rootParent = true;
        Map<String, Object> configMap = AppConfigReader.getAppFlagData(this.appRoot, this.extDirs);
        if (configMap != null && !configMap.isEmpty()) {
            this.appProperties = configMap;
            String pAppName = (String) configMap.get(PARENT_FLAG);
            if (!StringTool.isEmpty(pAppName)) {
                IEmapApp pApp = this.getManager().getApp(pAppName);
                if (pApp == null) {
                    throw new EternaException("Not found parent app [" + pAppName + "].");
                }
                rootParent = false;
                this.setParentApp(pApp);
            }
            this.dsId = AppConfigReader.getDataSourceId((String) configMap.get("datasource"), this);
            // A missing or empty checkMultipart keeps the default true.
            String tmpStr = (String) configMap.get("checkMultipart");
            if (!StringTool.isEmpty(tmpStr)) {
                this.checkMultipart = BooleanConverter.toBoolean(tmpStr);
            }
            this.extendWeb = BooleanConverter.toBoolean(configMap.get("web.copy"));
            String typeName = (String) configMap.get("type");
            if (!StringTool.isEmpty(typeName)) {
                this.type = EmapAppType.makType(typeName);
            }
        }
        // The identity test skips setParentApp when the root app is already the parent.
        if (rootParent && this.getParent() != this.getManager().getRootApp(false)) {
            this.setParentApp(this.getManager().getRootApp(false));
        }
        if (this.dsId == null) {
            this.dsId = this.getParent().getDataSourceId();
        }
    }

    /**
     * Probes sibling directories <app>$A, <app>$B and so on, stopping at the first missing or
     * rejected one, then adds <app>$$. Reversing the list puts the highest priority first.
     * Example: for "crm" with crm$A, crm$B and crm$$, extDirs is [crm$$, crm$B, crm$A]. With crm$A
     * and crm$C but no crm$B, only crm$A and crm$$ can be found. Config-file and web lookups take
     * the first match in this order, before the app root.
     */
    private void initExtDirs() {
        String appName = this.appRoot.getName();
        File parentDir = this.appRoot.getParentFile();
        List<File> result = new ArrayList<File>();
        char nowExt = 'A';
        String extName = appName.concat(new String(new char[]{'$', nowExt}));
        File tmpDir = new File(parentDir, extName);
        while (this.isValidExtDir(tmpDir)) {
            result.add(tmpDir);
            extName = appName.concat(new String(new char[]{'$', ++nowExt}));
            tmpDir = new File(parentDir, extName);
        }
        extName = appName.concat(new String(new char[]{'$', '$'}));
        tmpDir = new File(parentDir, extName);
        if (this.isValidExtDir(tmpDir)) {
            result.add(tmpDir);
        }

        if (result.isEmpty()) {
            this.extDirs = FileTool.EMPTY_FILE_ARRAY;
        } else {
            Collections.reverse(result);
            this.extDirs = result.toArray(new File[result.size()]);
        }
    }

    /**
     * Accepts an existing directory unless the manager reports the run flag "H" for its name.
     */
    private boolean isValidExtDir(File dir) {
        if (!dir.isDirectory()) {
            return false;
        }
        return this.getManager().getAppRunFlag(dir.getName()) != "H";
    }

    @Override
    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    @Override
    public PropertiesManager getConfig() {
        return this.config;
    }

    @Override
    public boolean needCheckMultipart() {
        return this.checkMultipart;
    }

    private void initContext0(ApplicationContext parentSpring, ClassLoader parentLoader,
                              ServletContext context) throws IOException {
        // App info is read again here, so it can refine the flag data read earlier.
        this.appProperties = AppConfigReader.readAppInfo(this, this.appProperties);
        // 建立appContext结构
        List<URL> urls = new ArrayList<URL>();
        // Extension directories come before the app root, in extDirs priority order, in the URL
        // list passed to the loader.
        for (File dir : this.extDirs) {
            this.appendClassPath(dir, urls, dir.getName());
        }
        this.appendClassPath(this.appRoot, urls, null);

        EmapAppClassLoader loader = new EmapAppClassLoader(this.getName(),
                urls.toArray(new URL[urls.size()]), parentLoader);
        // Switched on only when the appClassFirst property converts to true.
        if (BooleanConverter.toBoolean(this.getAppProperty("appClassFirst"))) {
            loader.setCurrentFirst(true);
        }
        this.classLoader = loader;
        // Made the thread's context loader before config resources, the dependency check and class
        // binding run, so they load through the app loader. initApp0 restores the caller's loader.
        Thread.currentThread().setContextClassLoader(loader);
        this.initConfigResource(loader, context);
        //检查依赖
        DataBaseVersionChecker.checkApp(this);

        File appConfigFile = this.getAppConfigFile();
        if (appConfigFile != null) {
            this.configLastModified = appConfigFile.lastModified();
            ConfigResource res = this.getResource(appConfigFile.getAbsolutePath());
            // Only when an app.properties exists does the app get its own PropertiesManager, built
            // from that file and the parent's config, and only then are config-bound classes
            // bound. Otherwise the parent's config object is shared as it is.
            this.config = new PropertiesManager(res, this.getParent().getConfig());
            this.initConfigClass();
        } else {
            this.config = this.getParent().getConfig();
        }
        this.copyJSP(context);
        this.initSpringConfig(parentSpring, true);

        loader.afterInitialized();

        // Baseline for checkAndReload. Any config or web file written later with a newer time
        // triggers a full reload.
        this.configResLastModified = this.getLastModified(CONFIG_RES_EXTS, WEB_RES_EXTS);

        // 初始化组件
        this.initComponents();
    }

    /**
     * For one directory it adds classes, then test_classes in test mode only, then the lib jars as
     * filtered by makeRuntimeLib. makeRuntimeLib gets the app name and the extension directory's
     * name, or null for the app root.
     */
    private void appendClassPath(File dir, List<URL> urls, String ext) throws IOException {
        File classpath = new File(dir, "classes");
        if (classpath.isDirectory()) {
            urls.add(classpath.toURI().toURL());
        }
        if (EmapEngine.isTestMode()) {
            File testPath = new File(dir, "test_classes");
            if (testPath.isDirectory()) {
                urls.add(testPath.toURI().toURL());
            }
        }
        File[] files = FileTool.getFiles(new File(dir, "lib"), ".jar");
        for (File f : makeRuntimeLib(files, this.getName(), ext)) {
            urls.add(f.toURI().toURL());
        }
    }

    /**
     * 初始化组件
     */
    private void initComponents() {
        // Each bean implementing IEmapComponent is put in the map under its bean name before init
        // runs. A component whose init throws is still destroyed at shutdown, and one failure does
        // not stop the others from starting.
        synchronized (this.components) {
            ApplicationContext spring = this.getSpring();
            String[] names = spring.getBeanNamesForType(IEmapComponent.class);
            for (String name : names) {
                IEmapComponent component = (IEmapComponent) spring.getBean(name);
                this.components.put(name, component);
                LOG.info(this.getComponentStatusMsg(name, "start init"));
                try {
                    component.init();
                    LOG.info(this.getComponentStatusMsg(name, "init over"));
                } catch (Exception ex) {
                    LOG.error(this.getComponentStatusMsg(name, "init error"), ex);
                }
            }
        }
    }

    /**
     * 销毁app的全部组件.
     */
    private void destroyComponents() {
        // Each destroy failure is logged and the loop continues. Clearing the map afterwards makes
        // a second call do nothing. HashMap iteration gives no fixed destroy order.
        synchronized (this.components) {
            for (Map.Entry<String, IEmapComponent> e : this.components.entrySet()) {
                String tmpName = e.getKey();
                LOG.info(this.getComponentStatusMsg(tmpName, "start destroy"));
                try {
                    e.getValue().destroy();
                    LOG.info(this.getComponentStatusMsg(tmpName, "destroy over"));
                } catch (Exception ex) {
                    LOG.error(this.getComponentStatusMsg(tmpName, "destroy error"), ex);
                }
            }
            this.components.clear();
        }
    }

    private String getComponentStatusMsg(String cName, String status) {
        // The capacity is both names plus 60 for the fixed text. Example: app "crm" with component
        // "job" gives "2 *************** App [crm]'s component [job] start init."
        StringAppender buf = StringTool.createStringAppender(this.name.length() + cName.length() + 60);
        buf.append("2 *************** App [").append(this.name).append("]'s component [")
                .append(cName).append("] ").append(status).append('.');
        return buf.toString();
    }

    /**
     * Returns the first classes/app.properties found in extDirs order, then the one in the app
     * root, or null when there is none.
     */
    private File getAppConfigFile() {
        File[] dirs = this.extDirs;
        for (File dir : dirs) {
            File tmp = new File(dir, APP_CONFIG_FILE);
            if (tmp.isFile()) {
                return tmp;
            }
        }
        File tmp = new File(this.appRoot, APP_CONFIG_FILE);
        if (tmp.isFile()) {
            return tmp;
        }
        return null;
    }

    /**
     * Lists all resources under the "cp:/" config root recursively. Each .class file resource is
     * loaded and initialized with the app loader, and this app's config is bound to it. Any
     * Throwable, for example a linkage error, is logged for that class and the scan goes on.
     */
    private void initConfigClass() {
        ConfigResource res = this.configRes.getResource("cp:/");
        ConfigResource[] arr = res.listResources(true);
        if (arr == null) {
            return;
        }
        boolean checkLib = BooleanConverter.toBoolean(this.getAppProperty("checkLib"));
        for (ConfigResource r : arr) {
            String tmpName = r.getConfig();
            // 类型1为文件资源, 未设置checkLib时跳过jar包中的类
            if ((r.getType() == 1) && tmpName.endsWith(".class")
                    && (checkLib || (r.getURI().indexOf("!/") == -1))) {
                // The first four characters (the "cp:/" prefix) and the six-character ".class"
                // suffix are cut off. Example: "cp:/a/b/C.class" becomes "a/b/C" and then the
                // class name "a.b.C".
                int endPos = tmpName.length() - 6;
                String className = tmpName.substring(4, endPos).replace('/', '.');
                try {
                    Class<?> tmpClass = Class.forName(className, true, this.classLoader);
                    EmapTool.bindConfig(tmpClass, this.config);
                } catch (Throwable ex) {
                    LOG.error("Bind app [" + this.name + "] config error for class [" + className + "].", ex);
                }
            }
        }
    }

    @Override
    protected File[] getExtDirs() {
        return this.extDirs;
    }

    @Override
    public ConfigResource getWebRes(String path, String appName) {
        if (path == null) {
            return null;
        }
        String tmpAppName = StringTool.isEmpty(appName) ? this.getName() : appName;
        String prefix = "/sys/".concat(tmpAppName.concat("/"));
        if (!path.startsWith(prefix)) {
            return null;
        }
        String tmpPath = path.substring(prefix.length());
        // *default/xxx 目录对应 app/web/xxx 目录
        if (tmpPath.startsWith(DEFAULT_MODULE_PREFIX)) {
            tmpPath = tmpPath.substring(DEFAULT_MODULE_PREFIX.length());
        } else {
            tmpPath = tmpPath.replace('*', '/');
        }
        ConfigResource result = this.getCachedWebRes(tmpPath);
        if (result == null && this.isExtendWeb() && this.getParent() != null) {
            return this.getParent().getWebRes(path, tmpAppName);
        }
        return result;
    }

    /**
     * Misses are cached as NULL_RES, so repeated requests for absent files skip the disk.
     * Extension web directories are searched in extDirs order before webRoot, and isInsideDir
     * rejects paths such as "../x" that normalize outside the directory.
     */
    private ConfigResource getCachedWebRes(String path) {
        Object tmp;
        synchronized (this.webResCache) {
            tmp = this.webResCache.get(path);
        }
        if (tmp != null) {
            return (tmp == NULL_RES) ? null : (ConfigResource) tmp;
        }

        String tmpPath = (File.separatorChar == '/') ? path : path.replace('/', File.separatorChar);
        File[] dirs = this.extDirs;
        for (File dir : dirs) {
            File webDir = new File(dir, "web");
            File f = new File(webDir, tmpPath);
            if (f.isFile() && isInsideDir(webDir, f)) {
                tmp = this.getResource(f.getAbsolutePath());
                break;
            }
        }
        if (tmp == null) {
            File f = new File(this.webRoot, tmpPath);
            if (f.isFile() && isInsideDir(this.webRoot, f)) {
                tmp = this.getResource(f.getPath());
            }
        }
        if (tmp == null) {
            tmp = NULL_RES;
        }
        synchronized (this.webResCache) {
            // Misses are purged only when the cache passes MAX_WEB_RES_COUNT; cached hits are
            // kept.
            if (this.webResCache.size() > MAX_WEB_RES_COUNT) {
                Iterator<Map.Entry<String, Object>> itr = this.webResCache.entrySet().iterator();
                while (itr.hasNext()) {
                    if (NULL_RES == itr.next().getValue()) {
                        itr.remove();
                    }
                }
            }
            this.webResCache.put(path, tmp);
        }

        return (tmp == NULL_RES) ? null : (ConfigResource) tmp;
    }

    /**
     * Compares absolute, normalized paths element by element. "web/a/b.jsp" is inside "web", but
     * "web/../classes/x" is not. A null base means the current working directory.
     */
    private static boolean isInsideDir(File base, File file) {
        java.nio.file.Path basePath = (base == null ? new File("") : base).toPath().toAbsolutePath().normalize();
        java.nio.file.Path filePath = file.toPath().toAbsolutePath().normalize();
        return filePath.startsWith(basePath);
    }

    /**
     * Builds "/WEB-INF/eapp_jsp/<app>___<checksum>/<path>", adding '/' when the path lacks one.
     * With extendWeb set and no such file in this app's web directories, the parent builds the
     * path instead.
     */
    @Override
    public String locateJSP(String path) {
        if (path == null) {
            return null;
        }
        // 判断是否存在其中, 如果不存在并且允许复制web, 则尝试从父应用中获取jsp路径.
        if (this.isExtendWeb() && !this.existsJSP(path) && this.getParent() != null) {
            return this.getParent().locateJSP(path);
        }
        StringAppender buf = StringTool.createStringAppender(32);
        buf.append(JSP_ROOT).append(this.getName()).append(CHECK_SUM_SPLIT).append(this.webCheckSum);
        if (!path.startsWith("/")) {
            buf.append('/');
        }
        return buf.append(path).toString();
    }

    /**
     * A page id is turned into directory plus page name. "mod*sub/list" becomes
     * "mod/sub/list/list.jsp", and "home" becomes "home/home.jsp". Returns null for another app's
     * page unless this app extends web.
     */
    @Override
    public String locateJSP(PageContainer page) {
        if (page.getApp() != this && !this.isExtendWeb()) {
            return null;
        }
        StringAppender buf = StringTool.createStringAppender(32);
        String path = page.getId();
        int split = path.lastIndexOf('/');
        if (split != -1) {
            buf.append(path.replace('*', '/')).append(path.substring(split));
        } else {
            buf.append(path).append('/').append(path);
        }
        buf.append(".jsp");
        return this.locateJSP(buf.toString());
    }

    /**
     * Presence is decided by the web resource lookup, so this call also fills the web cache.
     */
    private boolean existsJSP(String path) {
        return this.getCachedWebRes(path) != null;
    }

    /**
     * contextJSP is <context root>/WEB-INF/eapp_jsp/<app> with platform separators. It must be set
     * before scanJSP, which works in its parent directory.
     */
    private void copyJSP(ServletContext context) throws IOException {
        String subDir = JSP_ROOT.concat(this.name);
        if (File.separatorChar != '/') {
            subDir = subDir.replace('/', File.separatorChar);
        }
        this.contextJSP = new File(FileTool.getContextRoot(context), subDir);
        this.scanJSP();
    }

    /**
     * Copies JSPs to two places: the plain app directory and <app>___<checksum>, which locateJSP
     * points at, so changed web content gets a new path. The web root is copied first, then the
     * extension directories from lowest to highest priority, so higher-priority files overwrite
     * lower ones.
     */
    public void scanJSP() throws IOException {
        // 通过锁文件对jsp目录加独占锁
        synchronized (this) {
            // The monitor on this container keeps scans in this JVM apart. The lock is released,
            // the stream closed and the lock file deleted in finally, even when copying fails.
            File base = this.contextJSP.getParentFile();
            if (!base.isDirectory()) {
                base.mkdirs();
            }
            File lockFile = new File(base, this.name.concat(".lock"));
            FileOutputStream fos = new FileOutputStream(lockFile);
            FileLock lock = fos.getChannel().lock();
            try {
                // Recomputed on every scan, so locateJSP picks up the latest checksum after
                // checkApp.
                this.webCheckSum = AppConfigReader.getWebCheckSum(this.webRoot, this.extDirs);
                // 若webCheckSum为空, 不做处理
                if (!StringTool.isEmpty(this.webCheckSum)) {
                    String prefix = this.name.concat(CHECK_SUM_SPLIT);
                    File checkSumPath = new File(base, prefix.concat(this.webCheckSum));

                    // Given the app prefix and the current checksum before the new copies are
                    // made.
                    AppConfigReader.clearContextTemp(base, prefix, this.webCheckSum);
                    FileTool.scanFiles(this.webRoot, this.contextJSP, ".jsp");
                    FileTool.scanFiles(this.webRoot, checkSumPath, ".jsp");

                    // 有扩展目录, 则直接进行复制
                    File[] dirs = this.extDirs;
                    for (int i = dirs.length - 1; i >= 0; i--) {
                        copyExtJSP(new File(dirs[i], "web"), this.contextJSP);
                        copyExtJSP(new File(dirs[i], "web"), checkSumPath);
                    }
                }
            } finally {
                lock.release();
                fos.close();
                lockFile.delete();
            }
        }
    }

    /**
     * 获取应用目录及扩展目录的最后修改时间.
     */
    private long getLastModified(String[] classExts, String[] webExts) {
        long result = this.getLastModified0(this.appRoot, classExts, webExts);
        File[] dirs = this.extDirs;
        for (File dir : dirs) {
            long tmp = this.getLastModified0(dir, classExts, webExts);
            if (tmp > result) {
                result = tmp;
            }
        }
        return result;
    }

    /**
     * Searches classes, pub_classes, resource and config for the config extensions, and web for
     * the web extensions unless webExts is null. Example: a changed .epg in web counts, but a
     * changed .jsp does not; JSPs are rescanned by checkApp instead.
     */
    private long getLastModified0(File tmpRoot, String[] classExts, String[] webExts) {
        long result = this.getLastModified0(new File(tmpRoot, "classes"), classExts);
        long tmp = this.getLastModified0(new File(tmpRoot, "pub_classes"), classExts);
        if (tmp > result) {
            result = tmp;
        }

        tmp = this.getLastModified0(new File(tmpRoot, "resource"), classExts);
        if (tmp > result) {
            result = tmp;
        }
        tmp = this.getLastModified0(new File(tmpRoot, "config"), classExts);
        if (tmp > result) {
            result = tmp;
        }
        if (webExts != null) {
            tmp = this.getLastModified0(new File(tmpRoot, "web"), webExts);
            if (tmp > result) {
                result = tmp;
            }
        }

        return result;
    }

    /**
     * The maximum over all extensions, with a separate recursive walk for each extension.
     */
    private long getLastModified0(File root, String[] exts) {
        long r = -1;
        for (String ext : exts) {
            long tmp;
            if ((tmp = this.getLastModified0(root, ext)) > r) {
                r = tmp;
            }
        }
        return r;
    }

    /**
     * The entries returned may be directories, which are walked recursively; an empty or missing
     * tree gives -1.
     */
    private long getLastModified0(File root, String ext) {
        long r = -1;
        File[] files = FileTool.getFiles(root, ext, true);
        for (File f : files) {
            long tmp = f.isDirectory() ? this.getLastModified0(f, ext) : f.lastModified();
            if (tmp > r) {
                r = tmp;
            }
        }
        return r;
    }

    /**
     * Mirrors the .jsp tree of srcDir into destDir, creating directories as needed. A missing
     * source does nothing, and a target directory that cannot be created is logged and skipped.
     */
    private static void copyExtJSP(File srcDir, File destDir) throws IOException {
        if (srcDir == null || destDir == null) {
            return;
        }
        if (!srcDir.isDirectory()) {
            return;
        }
        if (!destDir.isDirectory()) {
            if (!destDir.mkdirs()) {
                LOG.error("Fail to create dir [" + destDir + "], can't copy jsp [" + srcDir + "].");
                return;
            }
        }
        File[] files = FileTool.getFiles(srcDir, ".jsp", true);
        for (File file : files) {
            if (file.isDirectory()) {
                copyExtJSP(file, new File(destDir, file.getName()));
            } else {
                File destFile = new File(destDir, file.getName());
                FileTool.copyFile(file, destFile);
            }
        }
    }
}
