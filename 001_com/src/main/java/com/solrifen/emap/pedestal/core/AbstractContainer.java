/*
 * Base container for one app: it tracks the app's lifecycle status, builds or reuses a Spring
 * context, loads a path-to-handler map for static resources from an XML file, and resolves config
 * resources from extension directories before the app's own path. Status moves DESTROYED/FAILT →
 * WAITING (changeToWaiting) → INITIALIZING → VALID or INVALID (initApp), and any settled state →
 * DESTROYING → DESTROYED or FAILT (destroy). Every status transition happens while holding the
 * lock on the cache map, while readers such as checkInitialized poll the field without it.
 * Subclasses supply initAppExt and may override getExtDirs, closeSpring and destroyExt; reload
 * chains destroy with the manager's initApp for this app and every descendant.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.base.common.FileTool;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.biz.container.ContainerManager;
import com.solrifen.emap.core.Tool;
import com.solrifen.emap.mvc.IResourceHandler;
import com.solrifen.emap.pedestal.app.AppSyncTask;
import com.solrifen.emap.pedestal.app.EmapAppStatus;
import com.solrifen.emap.pedestal.app.IAppCallback;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppContext;
import com.solrifen.emap.pedestal.app.IEmapAppListener;
import com.solrifen.emap.pedestal.app.impl.EmapAppContextImpl;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.springframework.beans.CachedIntrospectionResults;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.emap.EmapClassPathApplicationContext;
import org.springframework.emap.EmapHandlerMapping;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerMapping;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.dom.DocumentTool;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringTool;

public abstract class AbstractContainer implements IEmapApp {

    private static final Logger LOG = EmapTool.createSlf4jLogger();

    /** 等待初始化的最大次数 */
    private static final int WAIT_COUNT = 20 + 1;
    /** app的默认spring配置文件 */
    private static final String APP_DEFAULT_SPRING_CONFIG = "classpath:config/app_spring.xml";

    /** 当前应用的状态 */
    private EmapAppStatus status = EmapAppStatus.DESTROYED;
    /** 当前应用的管理器 */
    private final AppManager manager;
    /** 当前应用的上下文对象 */
    private IEmapAppContext appContext;
    /** 当前应用的spring对象 */
    private ApplicationContext springContext;
    /** 获取spring中的HandlerMapping */
    private HandlerMapping handlerMapping;
    /** app拥有的静态资源处理器和路径的映射 */
    protected Map<String, IResourceHandler> resourceMapping;
    /** app拥有的静态资源的路径前缀, 优先级最低 */
    protected List<String> prefixResourceList;
    /** 当前应用的专有资源配置对象 */
    protected ConfigResource configRes;
    /** 当前应用的缓存 */
    private final Map<String, Object> cache = new HashMap<String, Object>();

    protected AbstractContainer(AppManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException(
                    "#E2140600056 The param manager is null.");
        }
        this.manager = manager;
    }

    @Override
    public EmapAppStatus getStatus() {
        return this.status;
    }

    @Override
    public boolean isValid() {
        return this.status == EmapAppStatus.VALID;
    }

    /**
     * 将应用的状态由销毁或失败变成等待初始化.
     */
    boolean changeToWaiting() {
        // Unlocked fast path; the status is read again under the lock because another thread may
        // have changed it in between.
        EmapAppStatus tmpStatus = this.status;
        if (tmpStatus == EmapAppStatus.WAITING) {
            return true;
        }
        synchronized (this.cache) {
            tmpStatus = this.status;
            if (tmpStatus == EmapAppStatus.WAITING) {
                return true;
            }
            // Only DESTROYED or FAILT can move to WAITING; VALID, INVALID, INITIALIZING and
            // DESTROYING fall through to the warning and return false.
            if (tmpStatus == EmapAppStatus.DESTROYED
                    || tmpStatus == EmapAppStatus.FAILT) {
                this.status = EmapAppStatus.WAITING;
                return true;
            }
        }
        LOG.warn("#E2140600053 The app [" + this.getName()
                + "]'s status is [" + tmpStatus + "], can't strat initialization.");
        return false;
    }

    @Override
    public AppManager getManager() {
        return this.manager;
    }

    @Override
    public void checkInitialized() {
        // Blocks the caller until the app leaves WAITING and INITIALIZING; any other status
        // returns at once.
        if (this.status == EmapAppStatus.WAITING
                || this.status == EmapAppStatus.INITIALIZING) {
            // 当前线程是启动该应用的线程, 直接返回
            if (AppManager.currentExistsApp() == this) {
                return;
            }
            if (this.status == EmapAppStatus.WAITING) {
                int waitCount = 0;
                // 等待的最大次数
                int maxCount = WAIT_COUNT;
                // With an immediate init the wait is eight times longer, and a timeout is then
                // logged as an error with a stack trace instead of a warning.
                if (this.manager.initAppImmediately(this)) {
                    maxCount = 8 * WAIT_COUNT;
                }
                while (this.status == EmapAppStatus.WAITING) {
                    // Post-increment plus '>' lets the loop run maxCount + 1 sleeps: with maxCount
                    // 21, the check fails for counts 0 through 21 and gives up when it reads 22.
                    if (waitCount++ > maxCount) {
                        String msg = "#E2140600053 Fail to wait the app [" + this.getName()
                                + "] start initialize.";
                        if (maxCount > WAIT_COUNT) {
                            LOG.error(msg, new IllegalStateException());
                        } else {
                            LOG.warn(msg);
                        }
                        return;
                    }
                    try {
                        Thread.sleep(37);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // There is no bound here; the loop ends only when initialization sets a final status.
            while (this.status == EmapAppStatus.INITIALIZING) {
                try {
                    Thread.sleep(37);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    boolean destroy() {
        // Returns true when the app is already destroyed or destroy0 succeeds; false when it is
        // busy or destruction failed.
        synchronized (this.cache) {
            if (this.status == EmapAppStatus.DESTROYED) {
                // 已经销毁, 直接返回
                return true;
            }
            // Outside test mode a WAITING app is left alone; in test mode it is destroyed like a
            // settled app.
            if (this.status == EmapAppStatus.WAITING) {
                if (!EmapEngine.isTestMode()) {
                    // 正在等待初始化, 则直接返回
                    // 但在测试模式中, 不受此影响
                    return false;
                }
            } else if (this.status == EmapAppStatus.INITIALIZING
                    || this.status == EmapAppStatus.DESTROYING) {
                // 正在初始化或正在销毁, 则直接返回
                return false;
            }
            // 否则, 可以开始销毁
            this.status = EmapAppStatus.DESTROYING;
            boolean result = false;
            try {
                result = destroy0();
                if (LOG.isInfoEnabled()) {
                    LOG.info("------- The app [" + this.getName()
                            + "] destruction complete(" + result + ").");
                }
            } catch (Throwable ex) {
                String msg = "#E2140600091 The app [" + this.getName()
                        + "] destruction fail.";
                LOG.error(msg, ex);
            } finally {
                // A throw inside destroy0 leaves result false, so the app ends in FAILT, which
                // changeToWaiting accepts for a later re-init.
                this.status = result ? EmapAppStatus.DESTROYED : EmapAppStatus.FAILT;
            }
            return result;
        }
    }

    private boolean destroy0() {
        // Order matters: listeners are told first, descendants are destroyed before this app, then
        // its context, containers and Spring are shut down, and fields are cleared last so
        // getAppContext throws afterward.
        AppManager appManager = this.getManager();

        // 触发销毁前的事件, 并先销毁所有子应用
        if (this.springContext != null) {
            appManager.fireAction(this, IEmapAppListener.Type.BEFORE_DESTROY);
        }
        // Sub-app destroy results are ignored; this app's own result comes only from destroyExt.
        for (IEmapApp app : appManager.getSubApps(this)) {
            ((AbstractContainer) app).destroy();
        }

        // 释放应用相关的资源
        // 执行应用上下文的销毁
        final IEmapAppContext tmpContext = this.appContext;
        if (tmpContext != null) {
            tmpContext.destroy();
        }
        // 清除应用相关的容器
        ContainerManager containerManager = ContainerManager.getInstance();
        containerManager.clearAppContainer(this);

        // 应用自身相关资源对象的释放
        if (this.springContext != null) {
            // Spring is closed through AppManager.call rather than directly; closeSpring does
            // nothing here unless a subclass overrides it.
            AppManager.call(this, new IAppCallback<Void>() {
                @Override
                public Void invoke() {
                    closeSpring(springContext);
                    return null;
                }
            });
        }
        this.appContext = null;
        this.handlerMapping = null;
        this.springContext = null;
        this.configRes = null;
        this.cache.clear();
        // The loader is released after the Spring context is closed and the cache is cleared.
        ClassLoader tmpLoader = this.getClassLoader();
        if (tmpLoader != null) {
            releaseClassLoader(tmpLoader);
        }

        return this.destroyExt();
    }

    /**
     * 释放指定loader相关的资源.
     */
    protected void releaseClassLoader(ClassLoader loader) {
        // Caches tied to the loader are dropped, including commons-logging and Spring
        // introspection, and the loader is registered so AppManageService can check later whether
        // it was released.
        if (loader instanceof EmapAppClassLoader) {
            // 清空当前classloader中缓存的class对象
            ((EmapAppClassLoader) loader).clearCache();
        }
        LogFactory.release(loader);
        CachedIntrospectionResults.clearClassLoader(loader);
        // 记录classloader, 用于检查其后续是否被释放
        AppManageService.addClassLoadForCheckRelease(loader, this.getName());
        // The loader that loaded EmapTool is never closed, even when it is Closeable; close
        // failures are only logged.
        if (loader != EmapTool.class.getClassLoader() && loader instanceof Closeable) {
            try {
                ((Closeable) loader).close();
            } catch (IOException ex) {
                LOG.error("Error in close app ["
                        + this.getName() + "]'s loader.", ex);
            }
        }
    }

    /**
     * 执行扩展的销毁处理, 返回是否销毁成功.
     */
    protected boolean destroyExt() {
        // Default extension hook; a subclass returning false makes destroy end in FAILT.
        return true;
    }

    /**
     * 结束app所使用的spring.
     */
    protected void closeSpring(ApplicationContext spring) {}

    @Override
    public void reload() {
        final AppManager appManager = this.getManager();
        // The whole subtree is collected before destroy runs, so the same sub-apps can be
        // reinitialized afterward, parents before their children.
        final List<IEmapApp> subApps = new ArrayList<IEmapApp>();
        appendSubApps(subApps, this, appManager);
        // When destroy returns false, for example while the app is initializing, nothing is
        // reinitialized or synced.
        if (this.destroy()) {
            appManager.initApp(this);
            for (IEmapApp app : subApps) {
                appManager.initApp((AbstractContainer) app);
            }
            // In a cluster the reload is queued for other nodes, except when this reload itself
            // came from the sync task, so a received reload is not sent out again.
            if (EmapContext.isCluster() && !AppSyncTask.isSyncTask()) {
                AppSyncTask.getInstance().addSyncInfo(
                        "ROOT", null, "reload,".concat(getName()));
            }
        }
    }
    private static void appendSubApps(List<IEmapApp> subApps, IEmapApp nowApp, AppManager appManager) {
        // Depth-first pre-order: for A with children B (child D) and C, the list becomes [B, D,
        // C].
        IEmapApp[] arr = appManager.getSubApps(nowApp);
        for (IEmapApp app : arr) {
            subApps.add(app);
            appendSubApps(subApps, app, appManager);
        }
    }

    boolean initApp(ApplicationContext springContext, ClassLoader classLoader,
            ServletContext context) {
        synchronized (this.cache) {
            // Requires WAITING, set by changeToWaiting; any other status only logs a warning and
            // returns false.
            if (this.status != EmapAppStatus.WAITING) {
                LOG.warn("#E2140600053 The app [" + this.getName()
                        + "]'s status is [" + this.status + "], can't initialize.");
                return false;
            }
            this.status = EmapAppStatus.INITIALIZING;
            boolean success = false;
            // Success is recorded only when initAppExt and initResourceMapping both return
            // normally; an exception still propagates, but finally first sets INVALID and clears
            // the init cache.
            try {
                this.initAppExt(springContext, classLoader, context);
                this.initResourceMapping();
                success = true;
                return true;
            } finally {
                // 清空app初始化时的缓存
                AppConfigReader.clearAppInitCache(this);
                this.status = success ? EmapAppStatus.VALID : EmapAppStatus.INVALID;
                if (!success) {
                    LOG.error("#E2140600053 The app [" + this.getName()
                            + "] initialization fail.");
                } else if (LOG.isInfoEnabled()) {
                    LOG.info("------- The app [" + this.getName()
                            + "] initialization complete.");
                }
            }
        }
    }

    protected void initResourceMapping() {
        // With no mapping file under the app path, resourceMapping and prefixResourceList stay as
        // they were.
        File mappingFile = new File(this.getPath(), APP_CUSTOM_RESOURCE_CONFIG);
        if (mappingFile.isFile()) {
            try {
                // Exact paths come from "resource" elements and prefixes from "prefix" elements;
                // any failure is logged, and the fields keep their earlier values unless the
                // failure comes after resourceMapping is assigned.
                Document doc = DocumentTool.createDoc(new FileInputStream(mappingFile));
                Map<String, IResourceHandler> mapping = new HashMap<String, IResourceHandler>();
                List<String> prefix = new ArrayList<String>();
                Element root = doc.getRootElement();
                Iterator<?> itr = root.elementIterator("resource");
                while (itr.hasNext()) {
                    makeResource((Element) itr.next(), mapping, null);
                }
                itr = root.elementIterator("prefix");
                while (itr.hasNext()) {
                    makeResource((Element) itr.next(), mapping, prefix);
                }
                this.resourceMapping = mapping;
                // 降序排序, 再重写list
                if (!CollectionUtils.isEmpty(prefix)) {
                    // Descending order puts a longer nested prefix before its parent, since
                    // "/x/img/" sorts after "/x/", so getResourceHandler matches the most specific
                    // prefix first.
                    Collections.sort(prefix, Collections.reverseOrder());
                    this.prefixResourceList = prefix;
                }
            } catch (Exception ex) {
                String msg = "#E2140600019 Error in init app [" + this.getName()
                        + "]'s resource mapping.";
                LOG.error(msg, ex);
            }
        }
    }
    /**
     * 构建资源.
     */
    private void makeResource(Element node,
            Map<String, IResourceHandler> mapping, List<String> prefix) {
        // Elements missing either attribute are skipped silently.
        String path = node.attributeValue("path");
        String beanId = node.attributeValue("beanId");
        if (!StringTool.isEmpty(path) && !StringTool.isEmpty(beanId)) {
            // The path is normalized against the app name before use, and a prefix is stored in
            // the map under the same key it gets in the prefix list, so the prefix lookup finds
            // its handler.
            path = PageInfoTool.checkAppPath(path, this.getName());
            if (prefix != null) {
                path = StringTool.checkEnd(path, "/");
                prefix.add(path);
            }
            // Needs the Spring context already built by initAppExt; an unknown bean id or a bean
            // of the wrong type throws, and initResourceMapping catches and logs it.
            mapping.put(path, this.getSpring().getBean(beanId, IResourceHandler.class));
        }
    }

    /**
     * initResourceMapping runs right after this and calls getSpring when a mapping file exists, so
     * the Spring context must be in place by the time this returns.
     */
    protected abstract void initAppExt(ApplicationContext springContext, ClassLoader classLoader, ServletContext context);

    /**
     * 生成运行时的类库.
     */
    protected static List<File> makeRuntimeLib(File[] libs, String appName, String ext)
            throws IOException {
        // A null or empty array gives an immutable empty list.
        if (libs == null || libs.length == 0) {
            return Collections.emptyList();
        }

        List<File> result = new ArrayList<File>(libs.length);
        for (File f : libs) {
            result.add(f);
        }
        // In test mode the jars are returned as given; otherwise the mutable list is handed to
        // Tool.makeRuntimeLib together with the app name and extension.
        if (!EmapEngine.isTestMode()) {
            Tool.makeRuntimeLib(result, appName, ext);
        }
        return result;
    }

    @Override
    public void checkAndReload() {
    }

    protected void initSpringConfig(ApplicationContext parent, boolean create) {
        // When create is true a child context is built on top of parent; otherwise the parent
        // itself serves as this app's Spring context.
        if (create) {
            ClassPathXmlApplicationContext spring = new EmapClassPathApplicationContext(
                    parent, this.getName() == "ROOT");
            String[] springConfigs = this.getAppSpringConfigs();
            // The default config always comes first; for example, an app file plus ext dirs [d0,
            // d1] gives [default, app file, d1, d0].
            if (springConfigs.length > 0) {
                String[] locations = new String[springConfigs.length + 1];
                locations[0] = APP_DEFAULT_SPRING_CONFIG;
                System.arraycopy(springConfigs, 0, locations, 1, springConfigs.length);
                spring.setConfigLocations(locations);
            } else {
                spring.setConfigLocation(APP_DEFAULT_SPRING_CONFIG);
            }
            spring.refresh();
            this.initSpringObj(spring);
        } else {
            initSpringObj(parent);
        }
    }
    private String[] getAppSpringConfigs() {
        // The app's own file is listed first, then ext dirs from last to first, so when bean
        // overriding is allowed, definitions in earlier ext dirs win because Spring reads them
        // later.
        List<String> result = new ArrayList<String>();
        File tmpFile = new File(this.getPath(), APP_CUSTOM_SPRING_CONFIG);
        if (tmpFile.isFile()) {
            result.add("file:" + tmpFile.getAbsolutePath());
        }
        File[] dirs = this.getExtDirs();
        for (int i = dirs.length - 1; i >= 0; i--) {
            tmpFile = new File(dirs[i], APP_CUSTOM_SPRING_CONFIG);
            if (tmpFile.isFile()) {
                result.add("file:" + tmpFile.getAbsolutePath());
            }
        }
        if (result.isEmpty()) {
            return StringTool.EMPTY_STRING_ARRAY;
        }
        return result.toArray(new String[result.size()]);
    }
    private void initSpringObj(ApplicationContext context) {
        this.springContext = context;
        // Lookups by type need exactly one HandlerMapping and one IEmapAppContext bean in the
        // context; Spring throws otherwise.
        this.handlerMapping = context.getBean(HandlerMapping.class);
        this.appContext = context.getBean(IEmapAppContext.class);
        // The default context implementation receives a back reference to this app.
        if (this.appContext instanceof EmapAppContextImpl) {
            ((EmapAppContextImpl) this.appContext).init(this);
        }
    }

    @Override
    public IEmapAppContext getAppContext() {
        IEmapAppContext context = this.appContext;
        // The context is null before initialization and after destroy0, so callers get an
        // exception naming the current status.
        if (context == null) {
            throw new EternaException("#E2140600053 The app ["
                    + this.getName() + "] is invalid(" + this.status + ").");
        }
        return context;
    }

    @Override
    public ApplicationContext getSpring() {
        return this.springContext;
    }

    @Override
    public boolean needCheckMultipart() {
        return true;
    }

    @Override
    public HandlerExecutionChain getHandler(HttpServletRequest request) {
        try {
            return this.handlerMapping.getHandler(request);
        } catch (Exception ex) {
            // Checked exceptions from the mapping are rethrown wrapped, so callers need no throws
            // clause.
            throw ExceptionWrapper.wrapException(ex);
        }
    }

    @Override
    public boolean hasSpecialHandler() {
        HandlerMapping tmp = this.handlerMapping;
        // Mappings that are not EmapHandlerMapping are treated as having special handlers.
        if (tmp instanceof EmapHandlerMapping) {
            return ((EmapHandlerMapping) tmp).hasSpecialPattern();
        }
        return true;
    }

    public IResourceHandler getResourceHandler(String path) {
        // Exact match wins; otherwise the first prefix in descending order that starts the path.
        // For example, with prefixes ["/x/img/", "/x/"], "/x/img/a.png" maps to the "/x/img/"
        // handler. An empty path skips the prefix search, and no mapping file gives null.
        Map<String, IResourceHandler> mapping = this.resourceMapping;
        IResourceHandler result = null;
        if (mapping != null) {
            result = mapping.get(path);
            if (result == null && !StringTool.isEmpty(path)) {
                List<String> prefixList = this.prefixResourceList;
                if (!CollectionUtils.isEmpty(prefixList)) {
                    for (String prefix : prefixList) {
                        if (path.startsWith(prefix)) {
                            result = mapping.get(prefix);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 构建专有的配置资源.
     */
    protected void initConfigResource(ClassLoader loader, ServletContext context) {
        // The loader and servlet context travel to the Eterna resource layer as named attributes.
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("eterna.classLoader", loader);
        attrs.put("eterna.servlet", context);
        this.configRes = this.createConfigResource(attrs);
    }

    protected ConfigResource createConfigResource(Map<String, Object> attrs) {
        // Without an app path the classpath root is used; otherwise the absolute path gets a
        // trailing separator so it is treated as a directory, e.g. "/apps/demo" becomes
        // "/apps/demo/".
        File tmp = this.getPath();
        if (tmp == null) {
            return self.micromagic.eterna.digester2.ContainerManager.createResource("cp:/", attrs);
        }
        String tmpConfig = tmp.getAbsolutePath();
        if (!tmpConfig.endsWith(File.separator)) {
            tmpConfig += File.separator;
        }
        return self.micromagic.eterna.digester2.ContainerManager.createResource(tmpConfig, attrs);
    }

    /**
     * 检查是否不需要拓展配置路径.
     */
    private boolean checkNoneExt(String configPath) {
        // A path starting with "/" or containing a colon is resolved directly by configRes; an
        // empty or null path returns false, so ext dirs are still searched.
        return !StringTool.isEmpty(configPath)
                && (configPath.charAt(0) == '/' || configPath.indexOf(':') != -1);
    }

    /**
     * 获取app的拓展配置文件路径.
     */
    protected File[] getExtDirs() {
        return FileTool.EMPTY_FILE_ARRAY;
    }

    @Override
    public ConfigResource getResource(String configPath) {
        File[] dirs = this.getExtDirs();
        // Ext dirs are tried in array order and the first existing entry wins, matching the Spring
        // config priority: earlier ext dirs, then later ones, then the app's own path.
        if (dirs.length == 0 || this.checkNoneExt(configPath)) {
            return this.configRes.getResource(configPath);
        }
        for (File dir : dirs) {
            File tmp = new File(dir, configPath);
            if (tmp.exists()) {
                String tmpPath = tmp.getAbsolutePath();
                // A directory gets a trailing separator so configRes treats it as a folder.
                if (tmp.isDirectory() && !tmpPath.endsWith(File.separator)) {
                    tmpPath = tmpPath + File.separator;
                }
                return this.configRes.getResource(tmpPath);
            }
        }
        return this.configRes.getResource(configPath);
    }

    @Override
    public List<ConfigResource> getResources(String suffix,
            String configPath, boolean recursive) {
        // Matches from every ext dir are gathered in array order, then those from the app's own
        // resource, with no de-duplication, so a file present in two places appears twice.
        List<ConfigResource> result = new ArrayList<ConfigResource>();
        File[] dirs = this.getExtDirs();
        if (dirs.length > 0 && !this.checkNoneExt(configPath)) {
            for (File dir : dirs) {
                appendResources(result, dir, suffix, configPath, recursive);
            }
        }
        ConfigResource config = this.configRes.getResource(configPath);
        filterResources(suffix, result, config.listResources(recursive));
        return result;
    }
    private static void appendResources(List<ConfigResource> result, File root,
            String suffix, String configPath, boolean recursive) {
        String tmpPath = root.getAbsolutePath();
        if (!tmpPath.endsWith(File.separator)) {
            tmpPath = tmpPath + File.separator;
        }
        // These resources are built from the ext dir alone, without the loader and servlet
        // attributes that initConfigResource supplies.
        ConfigResource config = self.micromagic.eterna.digester2.ContainerManager.createResource(tmpPath)
                .getResource(configPath);
        filterResources(suffix, result, config.listResources(recursive));
    }
    protected static void filterResources(String suffix, List<ConfigResource> result,
            ConfigResource[] resArr) {
        // A suffix ending in "/" selects directories named exactly the suffix without the slash
        // (e.g. "lib/" picks directories named "lib"); any other suffix selects files whose config
        // ends with it, so an empty suffix keeps every file.
        if (resArr == null) {
            return;
        }
        if (suffix.endsWith("/")) {
            String checkName = suffix.substring(0, suffix.length() - 1);
            for (ConfigResource r : resArr) {
                // 类型2为目录
                if (r.getType() == 2
                        && r.getName().equals(checkName)) {
                    result.add(r);
                }
            }
        } else {
            for (ConfigResource r : resArr) {
                // 类型1为文件
                if (r.getType() == 1
                        && r.getConfig().endsWith(suffix)) {
                    result.add(r);
                }
            }
        }
    }

    @Override
    public Map<String, Object> getCache() {
        // The live map is returned, which is also the lock for status changes, so callers
        // synchronizing on it contend with initialization and destruction.
        return this.cache;
    }

}
