/*
 * Sets up the platform's shared runtime settings: logback levels, the in-memory logger, the JSON
 * escape for '<', the default-role handler, and the server/database clock check. Static fields
 * hold this state, and setter methods marked @Config change it from outside. The static block
 * registers the "custom" and "bean" map getters with DataHandler before EmapTool.bindConfig runs.
 * init must run before printAsJSON, because init is where dataPrinter is read from the global
 * Eterna factory. init also hands that printer and a new DaoService to the controller, converter,
 * action and logger-task components.
 */
package com.solrifen.emap.base.platform;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.solrifen.emap.auth.IDefaultRoleHandler;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.core.ThreadManager;
import com.solrifen.emap.base.security.MessageSender;
import com.solrifen.emap.biz.container.EmapRequestWrapper;
import com.solrifen.emap.biz.i18n.EmapMessage;
import com.solrifen.emap.biz.logger.LoggerTask;
import com.solrifen.emap.biz.platform.DataPrinterHttpMessageConverter;
import com.solrifen.emap.core.BaseEnv;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.dao.DaoTool;
import com.solrifen.emap.dao.EmapQuery;
import com.solrifen.emap.mvc.ActionProcessor;
import com.solrifen.emap.mvc.BaseController;
import com.solrifen.emap.pedestal.app.AppBeanConfig;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.DataHandler;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.eterna.view.DataPrinter;
import self.micromagic.eterna.view.StringCoder;
import self.micromagic.eterna.view.impl.StringCoderImpl;
import self.micromagic.util.FormatTool;
import self.micromagic.util.MemoryStream;
import self.micromagic.util.StringTool;
import self.micromagic.util.annotation.Config;
import self.micromagic.util.converter.BooleanConverter;
import self.micromagic.util.logging.MemoryLogger;

/**
 * 平台信息预处理类
 *
 */
public class PlatformEnv implements ISysConst {
  private static final Logger LOG = EmapTool.createSlf4jLogger();

  // 内存日志启用标志
  public static final String LOGGER_VALID_FLAG = "emap.memory.logger.valid";
  /**
   * Config key for the level that setLoggerLevel(String) applies to every package in
   * LOGGER_LEVEL_PAKS.
   */
  public static final String LOGGER_LEVEL_FLAG = "emap.logger.level";
  // 用于转JSON字符串时[<]转换的值
  public static final String JSON_LT_FLAG = "emap.json.lt";
  // 需要设置日志记录的包名
  private static final String[] LOGGER_LEVEL_PAKS = {"online.com.solrifen", "com.solrifen.emap"};

  public static final String DEFAULT_ROLE_HANDLER_FLAG = "app.defaultRoleHandler";
  /**
   * Holds the role handler built from the DEFAULT_ROLE_HANDLER_FLAG config; get() may return null
   * when nothing is configured.
   */
  private static AppBeanConfig<IDefaultRoleHandler> defaultRoleHandler
          = new AppBeanConfig<IDefaultRoleHandler>("default role handler");
  /**
   * The last level set through config. The private setLoggerLevel(Level) does not change it, so
   * the memory-logger toggle can restore it later.
   */
  private static Level logbackLevel = Level.INFO;
  private static MemoryLogger memoryLogger = MemoryLogger.getInstance("emap_memory");
  // 允许时间差，若配置负值则不进行检测
  public static final String TIME_CHECK_MARGIN_FLAG = "context.timeCheckMargin";
  /**
   * Measured in seconds. The default of -1 turns the check in checkTimeMargin off.
   */
  @Config(name = TIME_CHECK_MARGIN_FLAG, description = "检测服务器时间与数据库时间的最大差额")
  private static int timeCheckMargin = -1;
  @Config(name = "emap.update.ignoreMultiple", description = "更新时是否忽略多条的设置")
  private static boolean ignoreMultipleForUpdate = true;

  /**
   * Returns null when there is no HTTP request or when EmapMessage treats the request locale as
   * the default, so callers fall back to default messages.
   */
  public static Locale getLocale(AppData appData) {
    HttpServletRequest req = appData.getHttpServletRequest();
    Locale locale = (req != null ? req.getLocale() : null);
    return (EmapMessage.isDefaultLocale(locale) ? null : locale);
  }

  static {
    DataHandler.registerMapGetter("custom", new EnvCustomGetter());
    DataHandler.registerMapGetter("bean", new EnvBeanGetter());
    EmapTool.bindConfig();
  }

  @Config(name = "emap.logger.packagingData", defaultValue = "false", description = "日志记录有异常时是否需要包装异常数据")
  static void setLoggerPackagingDataEnabled(String flag) {
    LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
    lc.setPackagingDataEnabled(BooleanConverter.toBoolean(flag));
  }

  public static boolean isMemoryLoggerValid() {
    return memoryLogger.isLogValid();
  }
  @Config(name = LOGGER_VALID_FLAG, description = "是否启用内存日志")
  static void setMemoryLoggerValid(String flag) {
    boolean memoryValid = BooleanConverter.toBoolean(flag);
    memoryLogger.setLogValid(memoryValid);
    Level tmpLevel = logbackLevel;
    // 若是设为INFO以上的等级，修改日志等级
    if (tmpLevel.isGreaterOrEqual(Level.WARN)) {
      if (memoryValid) {
        setLoggerLevel(Level.INFO);
      } else {
        setLoggerLevel(tmpLevel);
      }
    }
  }
  public static void printLog(Writer out, boolean clear) throws IOException {
    memoryLogger.printLog(out, clear);
  }

  @Config(name = LOGGER_LEVEL_FLAG, description = "EMAP应用中默认的日志等级(即com.solrifen.emap包下的类)")
  static void setLoggerLevel(String level) {
    Level tmpLevel = Level.toLevel(level, Level.INFO);
    logbackLevel = tmpLevel;
    setLoggerLevel(tmpLevel);
  }

  private static void setLoggerLevel(Level level) {
    LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
    for (String logName : LOGGER_LEVEL_PAKS) {
      ch.qos.logback.classic.Logger logger = context.getLogger(logName);
      logger.setLevel(level);
    }
  }

  @Config(name = JSON_LT_FLAG, description = "转JSON字符串时[<]需要转换的值")
  static void setJsonLT(String escape) {
    String value = (StringTool.isEmpty(escape) ? "\\u003c" : escape);
    try {
      StringCoder stringCoder = getGlobalEternaFactory().getStringCoder("emapStringCoder");
      Field f = StringCoderImpl.class.getDeclaredField("ESCAPES_JSON");
      f.setAccessible(true);
      String[] dic = (String[])f.get(stringCoder);
      // 替换[<]在JSON中的转义值
      dic['<'] = value;
    } catch (Exception ex) {
      LOG.error("ignore", ex);
    }
  }

  /**
   * Never returns null. It returns "" when no handler is configured, when the handler returns
   * null, or when it throws; a thrown error is logged with the app name.
   */
  public static String getDefaultAppRole(IEmapApp app, IUser user) {
    String roleId = null;
    IDefaultRoleHandler handler = defaultRoleHandler.get();
    if (handler != null) {
      try {
        roleId = handler.getDefaultRole(app, user);
      } catch (Exception ex) {
        String appName = (app == null ? null : app.getName());
        LOG.error("Error in get app [" + appName + "]'s default role.", ex);
      }
    }
    return (roleId == null ? "" : roleId);
  }
  @Config(name = DEFAULT_ROLE_HANDLER_FLAG, description = "获取用户在应用中默认角色的处理工具")
  private static void setDefaultRoleHandler(String config) {
    defaultRoleHandler.setConfig(config);
  }

  public static boolean isIgnoreMultipleForUpdate() {
    return ignoreMultipleForUpdate;
  }

  /**
   * 检查数据库时间与服务器时间的差异
   * @param showErr 检查失败时是否显示错误
   * @return 返回是否通过检查
     */
  public static boolean checkTimeMargin(boolean showErr) {
    int margin = timeCheckMargin;
    if (margin < 0) {
      // 不需要做检测
      return true;
    }
    long dbTime = 0;
    try {
      DaoService daoService = new DaoService();
      dbTime = daoService.getDataBaseTime(DaoService.getDefaultDataSourceId());
    } catch (Exception ex) {
      LOG.debug("ignore", ex);
      dbTime = System.currentTimeMillis();
    }
    long nowTime = System.currentTimeMillis();
    boolean timeValid = Math.abs(dbTime - nowTime) < margin * 1000L;
    if (!timeValid && showErr) {
      String tServer = FormatTool.formatFullDate(new Long(nowTime));
      String tDb = FormatTool.formatFullDate(new Long(dbTime));
      String msg = "The time difference between server [" + tServer + "] and db [" + tDb + "] is more than "
        + margin + " seconds. You must set the server time or change the config [" + TIME_CHECK_MARGIN_FLAG
        + "] in [emap.properties]. (您的系统时间不正确请调整)";
      LOG.error(msg);
      // Besides logging, the message is added to the init messages and the server time is sent on
      // a new thread through MessageSender.
      BaseEnv.addInitMsg(msg);

      String[] messages = {Long.toString(nowTime)};
      ThreadManager.getInstance().newThreadInvoke(
        new MessageSender("T", messages, false), false, false);
    }
    return timeValid;
  }

  private PlatformEnv() {
  }

  public static void beforeInit() {
  }

  /**
   * Runs preInitClasses first, then wires the shared DataPrinter and DaoService into the MVC,
   * converter and logger-task components. Any failure is rethrown wrapped by ExceptionWrapper.
   */
  public static void init() {
    try {
      preInitClasses();

      EternaFactory factory = getGlobalEternaFactory();
      dataPrinter = factory.getDataPrinter("dataPrinter");
      BaseController.init(dataPrinter);
      DataPrinterHttpMessageConverter.init(dataPrinter);
      DaoService daoService = new DaoService();
      ActionProcessor.init(factory, daoService);
      LoggerTask.init(daoService);
    } catch (Exception ex) {
      throw ExceptionWrapper.wrapException(ex);
    }
  }

  /**
   * Relies on the global container's factory being an EternaFactory; the cast fails otherwise.
   */
  public static EternaFactory getGlobalEternaFactory() {
    FactoryContainer globalContainer = ContainerManager.getGlobalContainer();
    return (EternaFactory)globalContainer.getFactory();
  }

  /**
   * Only assigned in init. Until init runs it stays null, so printAsJSON depends on init having
   * run.
   */
  private static DataPrinter dataPrinter;

  public static void destroy() {
    LoggerTask.destroy();
  }

  public static void printAsJSON(Writer out, Object data) throws EternaException, IOException {
    dataPrinter.print(out, data);
  }
  /**
   * Reads the static exception fields of DaoTool and EmapQuery on a separate thread and waits for
   * it to finish. An interrupted wait is ignored. It then loads cookie handling and Java
   * object-stream classes ahead of first use.
   */
  private static void preInitClasses() {
    // 初始化异常的类
    Thread exInitThread = new Thread(new Runnable() {
      public void run() {
        Exception ex1 = DaoTool.NO_PERMISSION;
        Exception ex2 = EmapQuery.PREPARE_FLAG;
        if (LOG.isDebugEnabled()) {
          LOG.debug(DaoTool.class.getName() + ":" + ex1);
          LOG.debug(EmapQuery.class.getName() + ":" + ex2);
        }
      }
    });
    exInitThread.start();
    try {
      exInitThread.join();
    } catch (InterruptedException ex) {
      // ignore
    }
    // 初始化一些类的内存加载
    EmapRequestWrapper.getCookieMap(null);
    MemoryStream mStream = new MemoryStream();
    // Writes a string into a MemoryStream and reads it back once, only to exercise serialization.
    // Errors are logged and not rethrown.
    try {
      ObjectOutputStream out = new ObjectOutputStream(mStream.getOutputStream());
      out.writeObject(PlatformEnv.class.getName());
      out.close();
      ObjectInputStream in = new ObjectInputStream(mStream.getInputStream());
      in.readObject();
      in.close();
    } catch (Exception ex) {
      LOG.error("Error in init object stream.", ex);
    }
  }
}
