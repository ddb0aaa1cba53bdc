/*
 * Drives startup and shutdown of the Emap system as a Spring service. init() sets the init bit and
 * queues this engine on InitAgent. A worker thread then calls initialize(), which runs
 * initSystemComponent (including initComponents) and marks the system phase done. Each phase ORs
 * its bit into the shared static engineStatus through mergeStatus. When all bits are set, the
 * cached environment info is handed to the thread's AppData and logged. The thread-local
 * engineFlag marks threads doing engine work. destroy() queues app teardown, destroys components,
 * waits for the teardown, then stops the system components.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.base.common.DataBaseVersionChecker;
import com.solrifen.emap.base.common.MemberOptCreater;
import com.solrifen.emap.base.platform.IEmapComponent;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.base.platform.PlatformEnv;
import com.solrifen.emap.base.util.SpringUtil;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.biz.logger.LoggerTask;
import com.solrifen.emap.biz.logger.Monitor;
import com.solrifen.emap.core.BaseEnv;
import com.solrifen.emap.dao.ds.InitialDataSource;
import com.solrifen.emap.dao.ds.ReadOnlyDataSource;
import com.solrifen.emap.mvc.CurrentThread;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ServletContextAware;

import self.micromagic.eterna.model.AppData;
import self.micromagic.expression.ExprTool;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.BooleanConverter;

/**
 * Emap系统的核心
 *
 */
@Service
public class EmapEngine implements IEmapInitObj,
        ApplicationContextAware, ServletContextAware {

    private static final Logger LOG = EmapTool.createSlf4jLogger();

    /**
     * 用此类型表示的所用统计数据
     */
    public static final String STATISTICS_TYPE = "statistics";

    /**
     * 引擎的各个状态位
     */
    private static final int STATUS_BEGIN = 0;
    /**
     * Bits combined by mergeStatus; STATUS_END is their union, 1 | 16 | 32 = 49, so it is reached
     * only after the init, system and component phases have all been merged.
     */
    private static final int STATUS_INIT = 1;
    private static final int STATUS_SYS_OK = 1 << 4;
    private static final int STATUS_COM_OK = 1 << 5;
    private static final int STATUS_END = 49;

    /**
     * 引擎线程的各种标志
     */
    private static final String ENGINE_THREAD = "engineThread";
    /**
     * Only these two constants are ever stored in engineFlag, so the == tests in isEngineTime and
     * isNowEngineEnd compare against these exact references.
     */
    private static final String ENGINE_END = "engineEnd";

    /**
     * 存储emap组件集合
     */
    private final Map<String, IEmapComponent> components = new HashMap<>();
    /**
     * 存储是否初始化的状态
     */
    private static boolean initialized;
    /**
     * 存储测试模式的状态
     */
    private static Boolean testMode;
    /**
     * 存储此引擎的状态
     */
    private static int engineStatus = STATUS_BEGIN;

    /**
     * 存储缓存的环境信息
     */
    private static EnvironmentInfo envInfo;

    /**
     * 标志当前操作
     */
    private static ThreadLocal<String> engineFlag = new ThreadLocal<>();

    /**
     * 获取当前环境信息
     *
     * @return 返回当前环境信息
     */
    public static EnvironmentInfo getEngineEnvInfo() {
        return envInfo;
    }

    /**
     * Holds the info until all phases are merged; mergeStatus then moves it into the AppData cache
     * and clears this field.
     */
    public static void setEngineEnvInfo(EnvironmentInfo envInfo) {
        EmapEngine.envInfo = envInfo;
    }

    /**
     * 判断是否是测试模式
     *
     * @return boolean 获取是否是测试模式的结果
     */
    public static boolean isTestMode() {
        // Read once from the context.testMode system property and cached, so later changes to the
        // property are not seen.
        if (testMode == null) {
            boolean mode = BooleanConverter.toBoolean(System.getProperty("context.testMode"));
            testMode = mode ? Boolean.TRUE : Boolean.FALSE;
        }
        return testMode;
    }

    /**
     * 判断此时是否是引擎时间
     * <p>
     * 若engineStatus为STATUS_END，返回false
     * engineStatus为STATUS_BEGIN，返回true
     * 其他情况根据engineFlag去判断
     * </p>
     *
     * @return boolean 返回是否是引擎时间
     */
    public static boolean isEngineTime() {
        // Before init() merges any bit, every caller counts as engine time; once all phases
        // finish, none does; in between, only threads that set ENGINE_THREAD (inside initialize or
        // initComponents) do.
        if (engineStatus == STATUS_END) {
            return false;
        }
        if (engineStatus == STATUS_BEGIN) {
            return true;
        }
        return engineFlag.get() == ENGINE_THREAD;
    }

    /**
     * 判断引擎是否被初始化
     *
     * @return boolean 返回判断结果
     */
    public static boolean isEngineInit() {
        // True from the moment init() runs, even if later phases fail.
        return ((engineStatus & STATUS_INIT) != 0);
    }

    /**
     * 判断此时引擎是否结束
     *
     * @return boolean 返回判断结果
     */
    public static boolean isNowEngineEnd() {
        // True only inside mergeStatus while the final environment log is written, the one window
        // in which ENGINE_END is set.
        return engineFlag.get() == ENGINE_END;
    }

    /**
     * 合并状态, 全部完成时记录环境信息
     *
     * @param status 当前状态
     */
    static void mergeStatus(int status) {
        boolean end;
        // The OR and the end test share one lock, so concurrent phases see a consistent combined
        // value and the phase that completes the set triggers the end block.
        synchronized (EmapEngine.class) {
            engineStatus |= status;
            end = (engineStatus == STATUS_END);
        }
        if (end) {
            // Hands envInfo to the current AppData and nulls the static field, then logs the
            // change with ENGINE_END set so isNowEngineEnd is true during that call.
            AppData appData = AppData.getCurrentData();
            appData.caches[ISysConst.ENVIROMENT_INFO] = envInfo;
            envInfo = null;
            engineFlag.set(ENGINE_END);
            LoggerTask.addEnvModifyLogger(appData, null);
            engineFlag.remove();
        }
    }

    /**
     * 记录初始化的统计信息
     *
     * @param initInfo 初始化信息
     */
    static void logInitStatistics(Object initInfo) {
        AppData appData = AppData.getCurrentData();
        Object envObj = appData.caches[ISysConst.ENVIROMENT_INFO];
        StringAppender buf = null;
        try {
            // Clears the environment cache and tags the context as statistics/initialized(apps),
            // so this log records init statistics; the finally restores the saved cache even if
            // logging throws.
            appData.caches[ISysConst.ENVIROMENT_INFO] = null;
            appData.caches[ISysConst.THREAD_CONTEXT] = STATISTICS_TYPE + "/initialized(apps)";
            String msg = initInfo.toString();
            String[] lineStr = StringTool.separateString(msg, "\n", true);
            buf = StringTool.createStringAppender(500);
            String minus = "--------------------------------";
            buf.appendln().append(minus).appendln();
            // Each message line becomes a "line" log entry and a "--- " row; e.g. "a\nb" prints a
            // dash rule, "--- a", "--- b", then a closing rule.
            for (String line : lineStr) {
                CurrentThread.addLogger("line", null, Collections.singletonMap("text", line));
                buf.append("--- ").append(line).appendln();
            }
            buf.append(minus);
            LoggerTask.addEnvModifyLogger(appData, null);
        } finally {
            appData.caches[ISysConst.ENVIROMENT_INFO] = envObj;
        }
        if (buf != null) {
            LOG.info(buf.toString());
        }
    }

    /**
     * 判断是否已经初始化
     *
     * @return boolean 返回判断是否已经初始化
     */
    public static boolean hasInitialized() {
        return initialized;
    }

    /**
     * 获取这个对象的类ID
     *
     * @return String 获取类Id
     */
    public String getId() {
        // Used as the log node id when an init thread runs this object, and as the id
        // topInitPriority matches.
        return "engine";
    }

    /**
     * 初始化的抽象方法
     *
     * @param appData 当前data
     */
    public void initialize(AppData appData) {
        // Marks this thread so isEngineTime returns true for code run during setup.
        engineFlag.set(ENGINE_THREAD);
        boolean ok = false;
        LOG.info("0 *************** Emap engine now starting.");
        try {
            PlatformEnv.beforeInit();
            initSystemComponent();  // 初始化系统内部的组件
            ok = true;
        } catch (Exception ex) {
            LOG.error("1 *************** Error in initSystemComponent.", ex);
            BaseEnv.addInitMsg("Error in init system [" + ex.toString() + "].");
        } finally {
            if (ok) {
                LOG.info("0 *************** Emap engine start over.");
                initialized = true;
                LOG.info("***********************************");
                LOG.info("*** EMAP system can be visited. ***");
                LOG.info("***********************************");
            }
            // STATUS_SYS_OK is merged even on failure; if setup failed before initComponents ran,
            // STATUS_COM_OK is never merged and the status never reaches 49.
            engineFlag.remove();
            mergeStatus(STATUS_SYS_OK);
        }
    }

    /**
     * 初始化emap的组件
     */
    private void initComponents() {
        // Initialises every Spring bean of type IEmapComponent; a failing one is logged and
        // reported without stopping the rest. Only components whose init succeeded are stored, so
        // destroy() reaches only those. STATUS_COM_OK is merged regardless.
        engineFlag.set(ENGINE_THREAD);
        try {
            synchronized (this.components) {
                String[] names = this.spring.getBeanNamesForType(IEmapComponent.class);
                for (String name : names) {
                    IEmapComponent component = (IEmapComponent) SpringUtil.getBean(name);
                    try {
                        component.init();
                        this.components.put(name, component);
                    } catch (Exception ex) {
                        String msg = "2 *************** Emap component [" + name + "] init error.";
                        LOG.warn(msg, ex);
                        BaseEnv.addInitMsg("Error in init component [" + name + "] [" + ex.toString() + "].");
                    }
                }
            }
        } finally {
            engineFlag.remove();
            mergeStatus(STATUS_COM_OK);
        }
    }

    /**
     * 初始化引擎
     */
    public void init() {
        // Sets the init bit at once and defers the real work to an InitAgent worker, so this
        // returns before setup is done.
        mergeStatus(STATUS_INIT);
        this.initAgent.addInitObj(this);
    }

    /**
     * 销毁引擎
     */
    public void destroy() {
        LOG.info("0 *************** Emap engine now ending.");
        // 发送关闭时的状态
        Monitor.sendInfo(false);

        // App teardown is queued on InitAgent, so it runs on an init thread while components are
        // destroyed here.
        AppManagerDestroyObj tmpObj = new AppManagerDestroyObj(this.appManager);
        this.initAgent.addInitObj(tmpObj);
        synchronized (this.components) {
            for (Map.Entry<String, IEmapComponent> entry : this.components.entrySet()) {
                IEmapComponent component = entry.getValue();
                try {
                    component.destroy();
                } catch (Exception ex) {
                    LOG.error("2 *************** Error in destroy " + entry.getKey() + ".", ex);
                }
            }
            this.components.clear();
        }
        // Polls every 57 ms until the queued teardown reports finished, swallowing interrupts;
        // this wait precedes destroySystemComponent, whose initAgent.destroy empties the init
        // queue.
        while (!tmpObj.isFinished()) {
            try {
                Thread.sleep(57);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
        try {
            destroySystemComponent();
        } catch (Exception ex) {
            LOG.error("1 *************** Error in destroySystemComponent.", ex);
        }
        LOG.info("0 *************** Emap engine ended.");
    }

    /**
     * 初始化emap的系统组件
     */
    public void initSystemComponent() {
        LOG.info("1 *************** Emap system component now starting.");
        // Steps run in this order; any exception skips the remaining steps and reaches
        // initialize's catch.
        ExprTool.addSpecialCreater(new MemberOptCreater());
        InitialDataSource.initDataSource(this.servlet);
        ReadOnlyDataSource.reInitDataSource();
        DataBaseVersionChecker.doCheck();
        PlatformEnv.init();
        initComponents();
        this.appManager.initApps();
        LOG.info("1 *************** Emap system component start over.");
    }

    /**
     * 销毁emap的系统组件
     */
    public void destroySystemComponent() {
        // Cleared first so hasInitialized reports false throughout teardown.
        initialized = false;
        LOG.info("1 *************** Emap system component begin destroy.");
        this.initAgent.destroy();
        PlatformEnv.destroy();
        this.threadManager.destroy();
        ThreadManager.destroyAll();
        LOG.info("1 *************** Emap system component end destroy.");
    }

    /**
     * 环境相关
     */
    private ServletContext servlet;

    @Override
    public void setServletContext(ServletContext servlet) {
        // Needed by InitialDataSource.initDataSource in initSystemComponent.
        this.servlet = servlet;
    }

    private ApplicationContext spring;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Kept for the bean lookup in initComponents and also published to EmapContext.
        this.spring = applicationContext;
        EmapContext.setApplicationContext(applicationContext);
    }

    /**
     * 服务相关
     */
    @Autowired
    private ThreadManager threadManager;
    @Autowired
    private InitAgent initAgent;
    @Autowired
    private AppManager appManager;

}
