/*
 * Reads and checks each app's startup data from files in its directory: decrypted license files,
 * app_info.xml with its cer and API list, EMAP_APP flag files, runconf.properties, EMAP_SYS flag
 * files and JSP timestamps. The main path is readAppInfo(AppContainer, Map). It checks the
 * license, parses app_info.xml to set the app id and version, and, outside single-system mode,
 * decrypts the cer. It then records identity, host, token and service paths under "appInfo." keys
 * in the config map. A matching license is cached in the app cache under an "app.init." key, which
 * clearAppInitCache removes. The ignore set is filled once when the class loads and is only read
 * afterwards.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.amp.base.sdk.crypt.CerDecrypt;
import com.solrifen.emap.base.common.FileTool;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.PlatformEnv;
import com.solrifen.emap.base.util.JSONUtil;
import com.solrifen.emap.dao.ds.InitialDataSource;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.container.ActionContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.encryptutil.DecryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.springframework.web.context.WebApplicationContext;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.dom.DocumentTool;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;
import self.micromagic.util.converter.BooleanConverter;
import self.micromagic.util.ref.IntegerRef;
import self.micromagic.util.ref.LongRef;

/**
 * 处理app初始化数据的工具类.
 */
public class AppConfigReader {

  private static final Logger LOG = EmapTool.createSlf4jLogger();

  public static final String NEED_CHECK_LIC_ACTION_NAME = "emapNeedCheckLic";
  public static final String CHECK_SUB_LIC_FLAG = "checkSubLic";
  public static final String APP_INIT_PREFIX = "app.init.";
  public static final String AI_LIC_FLAG = "app.init.lic";
  private static final String LIC_SUFFIX = ".lic";
  private static final String APP_IGNORE_LIST_FILE = "app_ignore_list.lic";
  private static final String GENERAL_LIC_FLAG = "emapGeneralLic";
  private static final String SYS_FLAG_FILE = "EMAP_SYS";
  private static final String ID_FLAG = "identity";

  /**
   * Apps that never need a license file; filled in the static block below and read only by
   * needCheckAppLic.
   */
  private static Set<String> ignoreLicApps = new HashSet<>();

  static {
    List<String> list = Arrays.asList("emapAuth", "emapLogger", "emapWS", "emapConsole", "emapDBVMC",
        "logview", "emapsuite", "emapcomponent", "emapFile", "emapol", "emapvalidate",
        "frReport2", "frReport", "jzreport", "emapflow", "emapsender", "emapfunauth", "emapturing");
    ignoreLicApps.addAll(list);
    try {
      // The root app path must be known when this class first loads. Any failure here, including
      // reading or decrypting the file, is only logged, and the built-in names still apply.
      File f = new File(AppManager.getRootApp().getPath(), APP_IGNORE_LIST_FILE);
      if (f.isFile()) {
        InputStream stream = new FileInputStream(f);
        @SuppressWarnings("unchecked")
        Map<String, String> tmpMap = DecryptUtil.rsaDecrypt(stream);
        stream.close();
        // Only the keys of the decrypted ignore-list file are used, each as an extra exempt app
        // name.
        ignoreLicApps.addAll(tmpMap.keySet());
      }
    } catch (Exception ex) {
      LOG.error("Error in read " + APP_IGNORE_LIST_FILE + ".", ex);
    }
  }

  private AppConfigReader() {
  }

  /**
   * 获取app的缓存数据.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getAppInitValue(IEmapApp app, String name) {
    // Unchecked cast: the caller's expected type must match what was stored, or a
    // ClassCastException appears at the caller's assignment. An absent name gives null.
    return (T) app.getCache().get(name);
  }

  /**
   * 清除app的缓存数据.
   */
  static void clearAppInitCache(IEmapApp app) {
    Map<String, Object> map = app.getCache();
    Iterator<Map.Entry<String, Object>> itr = map.entrySet().iterator();
    // Entries are removed through the iterator so the cache can change while it is walked; null
    // keys and keys without the "app.init." prefix are kept.
    while (itr.hasNext()) {
      String name = itr.next().getKey();
      if (name != null && name.startsWith(APP_INIT_PREFIX)) {
        itr.remove();
      }
    }
  }

  /**
   * 检测app的授权信息.
   */
  private static void checkAppLic(IEmapApp app, Map<String, Object> configMap) {
    Map<String, String> licMap = readAppLicFile(app);
    // A null map means there is no license file and none is required, so the app passes with
    // nothing cached. A general license skips the name and school checks and is not cached either.
    if (licMap != null && ! isGeneralLic(app, licMap, configMap)) {
      if (! app.getName().equals(licMap.get("appName"))) {
        throw new EternaException("The app [" + app.getName()
            + "]'s lic name [" + licMap.get("appName") + "] isn't same.");
      }
      checkSchoolId(app, licMap.get("schoolId"));
      // Only a license that matches this app's name and the runtime school id is cached, where
      // getAppInitValue can later read it by AI_LIC_FLAG.
      app.getCache().put(AI_LIC_FLAG, licMap);
    }
  }

  /**
   * 读取app的授权文件.
   */
  private static Map<String, String> readAppLicFile(IEmapApp app) {
    // The license is read from <app path>/config/<app name>.lic; for example, app "demo" reads
    // config/demo.lic.
    String licName = app.getName().concat(LIC_SUFFIX);
    File configPath = new File(app.getPath(), "config");
    File licFile = new File(configPath, licName);
    @SuppressWarnings("unchecked")
    Map<String, String> result = null;
    if (licFile.isFile()) {
      try {
        InputStream stream = new FileInputStream(licFile);
        result = DecryptUtil.rsaDecrypt(stream);
        stream.close();
      } catch (Exception ex) {
        // Any read or decrypt failure stops the app, unlike the ignore-list read, which only logs.
        throw new EternaException("Error in read [" + licName + "].", ex);
      }
    } else if (needCheckAppLic(app)) {
      throw new EternaException("#E2140600019 Not found ["
          + licName + "] in app [" + app.getName() + "].");
    }
    return result;
  }

  /**
   * 检查app是否需要检测授权信息.
   */
  private static boolean needCheckAppLic(IEmapApp app) {
    // A check is needed only outside debug mode, in single-system mode, and for apps not in the
    // ignore set.
    boolean result = ! EmapContext.isDebug()
        && EmapContext.isSingleSystem()
        && ! ignoreLicApps.contains(app.getName());
    IEmapApp parent = app.getParent();
    // A parent that checks sub-app licenses can still turn the check off through its
    // emapNeedCheckLic action, but only by returning Boolean.FALSE. If the action is missing, the
    // check stays on.
    if (result && needCheckSubParent(parent)) {
      ActionContainer container = parent.getAppContext().getAction(NEED_CHECK_LIC_ACTION_NAME);
      if (container != null) {
        IEmapAction<Boolean> action = container.createAction(Boolean.class);
        if (action.execute(app) == Boolean.FALSE) {
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * 检查父app是否需要检测子app的授权信息.
   */
  private static boolean needCheckSubParent(IEmapApp parent) {
    // System containers always check sub-apps. App containers check only when their checkSubLic
    // property converts to true. Any other parent, including null, does not.
    boolean result = parent instanceof SysContainer;
    if (! result && parent instanceof AppContainer) {
      result = BooleanConverter.toBoolean(
          ((AppContainer) parent).getAppProperty(CHECK_SUB_LIC_FLAG));
    }
    return result;
  }

  /**
   * 判断app的授权是否通用.
   */
  @SuppressWarnings("unchecked")
  private static boolean isGeneralLic(IEmapApp app, Map<String, String> licMap,
      Map<String, Object> configMap) {
    boolean result = false;
    // For a general license, the config's emapGeneralLic value must equal this app's name, and the
    // license must hold both the emapGeneralLic key and a key equal to that name. For example, app
    // "demo" with config emapGeneralLic=demo and license keys {emapGeneralLic, demo} is general.
    if (configMap != null && licMap.containsKey(GENERAL_LIC_FLAG)) {
      String name = (String) configMap.get(GENERAL_LIC_FLAG);
      result = app.getName().equals(name) && licMap.containsKey(name);
    }
    return result;
  }

  /**
   * 检测学校标识.
   */
  private static void checkSchoolId(IEmapApp app, Object schoolId) {
    String runtimeId = EmapContext.getSchoolId();
    // Any mismatch between the runtime school id and the one from the license or cer stops the
    // app.
    if (! Utility.objectEquals(runtimeId, schoolId)) {
      throw new EternaException("#E2140600019 The app ["
          + app.getName() + "]'s school id [" + schoolId
          + "] isn't same as the EMAP runtime [" + runtimeId + "].");
    }
  }

  /**
   * 读取app_info.xml文件获取app的配置信息.
   */
  static Map<String, Object> readAppInfo(AppContainer app, Map<String, Object> configMap)
      throws IOException {
    // The license is checked before app_info.xml is read, so an unlicensed app fails before any
    // config is gathered.
    checkAppLic(app, configMap);
    // realMap stays null when configMap is null and app_info.xml adds nothing; it is created only
    // when a value must be stored.
    Map<String, Object> realMap = configMap;
    File appInfoFile = new File(app.getPath(), "app_info.xml");
    if (appInfoFile.isFile()) {
      Document doc;
      try {
        doc = DocumentTool.createDoc(new FileInputStream(appInfoFile));
        Element root = doc.getRootElement();
        Element appEl = root.element("application");
        // A name in app_info.xml that differs from the app's name stops loading; an absent or
        // empty name is accepted.
        checkAppName(app, appEl);

        String idStr = appEl == null ? null : DocumentTool.getElementText(appEl.element(ID_FLAG));
        if (! StringTool.isEmpty(idStr)) {
          app.setId(idStr);
        }
        String versionStr = appEl == null ? null : DocumentTool.getElementText(appEl.element("version"));
        if (! StringTool.isEmpty(versionStr)) {
          app.setVersion(versionStr);
        }

        if (appEl != null) {
          realMap = realMap == null ? new HashMap<String, Object>() : realMap;
          // A detached copy of the whole application element is stored, so later readers do not
          // depend on the parsed document.
          realMap.put("appInfo.EXT", appEl.createCopy());
          String appCN = DocumentTool.getElementText(appEl.element("cname"));
          if (! StringTool.isEmpty(appCN)) {
            realMap.put("appCN", appCN);
          }
        }

        String cerStr = DocumentTool.getElementText(root.element("cer"));
        // The cer is skipped in single-system mode, even when a cer element exists.
        if (! StringTool.isEmpty(cerStr) && ! EmapContext.isSingleSystem()) {
          realMap = realMap == null ? new HashMap<String, Object>() : realMap;
          initCer(root, app, cerStr, realMap);
        }
      } catch (DocumentException ex) {
        // Malformed XML is only logged; the app keeps whatever id, version and map values were set
        // before the failure.
        String msg = "Error in read app [" + app.getName() + "]'s " + "app_info.xml" + ".";
        LOG.error(msg, ex);
      }
    }
    // This fallback keeps the id non-null: with no identity in app_info.xml and no appId in the
    // cer, the app name is used.
    if (app.getId() == null) {
      app.setId(app.getName());
    }
    return realMap;
  }

  /**
   * 检测app的名字是否与app_info.xml文件中定义的app名字一致.
   */
  private static void checkAppName(AppContainer app, Element appEl) {
    String appName = appEl == null ? null : DocumentTool.getElementText(appEl.element("name"));
    if (! StringTool.isEmpty(appName) && ! appName.equals(app.getName())) {
      throw new EternaException("The name [" + appName + "] in " + "app_info.xml"
          + " isn't same as app.");
    }
  }

  /**
   * 初始化app的cer.
   */
  private static void initCer(Element root, IEmapApp app, String devCer,
      Map<String, Object> configMap) throws IOException {
    // The cer text in app_info.xml is the development value; outside debug mode it must be
    // replaced by config/<name>_dis.cer.
    String runtimeCer = devCer;
    configMap.put("appInfo.CER", devCer);
    if (! EmapContext.isDebug()) {
      String realCerName = app.getName().concat("_dis.cer");
      File realCerFile = new File(new File(app.getPath(), "config"), realCerName);
      if (realCerFile.isFile()) {
        FileInputStream in = new FileInputStream(realCerFile);
        try {
          String realCerStr = StringTool.toString(in, "UTF-8");
          if (! StringTool.isEmpty(realCerStr)) {
            runtimeCer = realCerStr;
            configMap.put("appInfo.CER", realCerStr);
          }
        } finally {
          in.close();
        }
      }
      // Reference comparison shows whether the file supplied non-empty text; outside debug mode, a
      // missing or empty _dis.cer stops the app.
      if (runtimeCer == devCer) {
        throw new EternaException("Not found cer file [" + realCerName + "].");
      }
    }
    // The cer is read before the apis element, so a host from the cer takes precedence over the
    // one in app_info.xml.
    readCer(app, runtimeCer, configMap);
    initApis(app, root.element("apis"), configMap);
  }

  /**
   * 读取cer中的数据.
   */
  @SuppressWarnings("unchecked")
  private static void readCer(IEmapApp app, String runtimeCer,
      Map<String, Object> configMap) {
    try {
      // The cer string is decrypted with CerDecrypt's public key and parsed as a JSON object. Its
      // host, accessToken, appId, schoolId and identity fields are used.
      Map<String, ?> cerInfo = (Map<String, ?>) JSONUtil.parse2Obj(CerDecrypt.decrypt(
          runtimeCer, CerDecrypt.getPublicKey()));

      readBaseInfoFromCer(app, configMap, cerInfo);

      String host = (String) cerInfo.get("host");
      if (! StringTool.isEmpty(host)) {
        // A trailing slash is removed from the host, so "host/" is stored as "host".
        configMap.put("appInfo.API_HOST", StringTool.removeEnd(host, "/"));
      }
      String token = (String) cerInfo.get("accessToken");
      if (! StringTool.isEmpty(token)) {
        configMap.put("appInfo.token", token);
      }
    } catch (EternaException ex) {
      // EternaExceptions from the checks pass through unchanged. Any other failure, such as
      // decryption or a non-string field, is wrapped with the app name, or "UNKNOW" when there is
      // no app.
      throw ex;
    } catch (Exception ex) {
      String appName = app == null ? "UNKNOW" : app.getName();
      throw new EternaException("Error in decode cer in app ["
          + appName + "].", ex);
    }
  }

  /**
   * 从cer中读取app的基本信息.
   */
  private static void readBaseInfoFromCer(IEmapApp app,
      Map<String, Object> configMap, Map<String, ?> cerInfo) {
    // With an app, the cer must match the runtime school id and carry an identity. Without one
    // (the ConfigResource path), identity is optional here and the caller checks it afterwards.
    if (app != null) {
      String appId = (String) cerInfo.get("appId");
      if (! StringTool.isEmpty(appId)) {
        // The cer's appId replaces any id taken from app_info.xml, because this runs after that id
        // is set.
        if (app instanceof AppContainer) {
          ((AppContainer)app).setId(appId);
        }
      }

      checkSchoolId(app, cerInfo.get("schoolId"));
      String identity = (String) cerInfo.get(ID_FLAG);
      if (StringTool.isEmpty(identity)) {
        throw new EternaException("Not found " + ID_FLAG
            + " in the app [" + app.getName() + "]'s cer.");
      }
      configMap.put("appInfo.id", identity);
    } else {
      String identity = (String) cerInfo.get(ID_FLAG);
      if (! StringTool.isEmpty(identity)) {
        configMap.put("appInfo.id", identity);
      }
    }
  }

  /**
   * 读取配置中的API数据.
   */
  @SuppressWarnings("unchecked")
  private static void initApis(IEmapApp app, Element apis, Map<String, Object> configMap) {
    if (apis != null) {
      String host = DocumentTool.getElementText(apis.element("host"));
      // The apis host is used only as a fallback when the cer gave none.
      if (! StringTool.isEmpty(host) && ! configMap.containsKey("appInfo.API_HOST")) {
        configMap.put("appInfo.API_HOST", StringTool.removeEnd(host, "/"));
      }

      Iterator<?> apiItr = apis.elementIterator("api");
      // With an app and at least one api element, a host and a token must already be present.
      // Without an app, readAppInfo(ConfigResource) makes these checks after this method returns.
      if (apiItr.hasNext() && app != null) {
        if (StringTool.isEmpty(configMap.get("appInfo.API_HOST"))) {
          throw new EternaException("Not found host"
              + " in the app [" + app.getName() + "]'s cer.");
        }
        if (StringTool.isEmpty(configMap.get("appInfo.token"))) {
          throw new EternaException("Not found token"
              + " in the app [" + app.getName() + "]'s cer.");
        }
      }
      Map<String, String> serviceMap = new HashMap<String, String>();
      while (apiItr.hasNext()) {
        Element api = (Element) apiItr.next();
        String path = DocumentTool.getElementText(api.element("accessUrl"));
        // Each accessUrl, after StringTool.checkBegin with "/", becomes a key for its serviceId; a
        // repeated path keeps the last serviceId.
        serviceMap.put(StringTool.checkBegin(path, "/"),
            DocumentTool.getElementText(api.element("serviceId")));
      }
      // The service map is stored only when at least one api element exists.
      if (! serviceMap.isEmpty()) {
        configMap.put("appInfo.serviceMap", serviceMap);
      }
    }
  }

  /**
   * 读取开发规范的配置文件, 并读取对应cer中的数据.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> readAppInfo(ConfigResource res)
      throws IOException, DocumentException {
    // This is the variant for a config resource with no app. The <name>_dis.cer next to the
    // resource is always required, and identity, host and token must all be in the map at the end.
    Map<String, Object> configMap = new HashMap<String, Object>();
    Document doc = DocumentTool.createDoc(res.getAsStream());
    Element root = doc.getRootElement();
    Element appEl = root.element("application");
    String appName = appEl == null ? null : DocumentTool.getElementText(appEl.element("name"));
    if (StringTool.isEmpty(appName)) {
      throw new EternaException("Not found app name in [" + res + "].");
    }
    // The cer is resolved relative to the resource; for example, name "demo" looks up
    // demo_dis.cer.
    ConfigResource cer = res.getResource(appName.concat("_dis.cer"));
    String realCerStr = StringTool.toString(cer.getAsStream(), "UTF-8");
    if (StringTool.isEmpty(realCerStr)) {
      throw new EternaException("Not found cer file [" + cer + "].");
    }
    // Passing null as the app skips the school id check, the identity requirement and the app id
    // update.
    readCer(null, realCerStr, configMap);
    initApis(null, root.element("apis"), configMap);

    if (! configMap.containsKey("appInfo.id")) {
      throw new EternaException("Not found " + ID_FLAG + " in [" + cer + "].");
    }
    if (! configMap.containsKey("appInfo.API_HOST")) {
      throw new EternaException("Not found host in [" + cer + "].");
    }
    if (! configMap.containsKey("appInfo.token")) {
      throw new EternaException("Not found token in [" + cer + "].");
    }
    return configMap;
  }

  /**
   * 获取app需要的flag数据.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Object> getAppFlagData(File appDir, File[] extDirs)
      throws IOException {
    // The app's own EMAP_APP values come first, then each extension directory's values override
    // them in array order. extDirs must not be null.
    Map<String, Object> configMap = readAppFlagFile(appDir, false);
    // The result is null only when the app has no usable EMAP_APP and there are no extension
    // directories.
    if (configMap == null && extDirs.length > 0) {
      configMap = new HashMap<String, Object>();
    }
    for (File dir : extDirs) {
      Map<String, Object> tmpMap = readAppFlagFile(dir, true);
      if (tmpMap != null) {
        configMap.putAll(tmpMap);
      }
    }
    return configMap;
  }

  /**
   * 读取app的EMAP_APP数据.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> readAppFlagFile(File dir, boolean ext)
      throws IOException {
    File file = new File(dir, "EMAP_APP");
    if (file.isFile()) {
      String configStr = FileTool.file2String(file);
      if (! StringTool.isEmpty(configStr)) {
        // Each non-empty line is split at '=' into a key and a value.
        Map<String, Object> configMap = StringTool.string2Map(
            configStr, "\n", '=');
        Iterator<Map.Entry<String, Object>> itr = configMap.entrySet().iterator();
        while (itr.hasNext()) {
          Map.Entry<String, Object> e = itr.next();
          String key = e.getKey();
          if (key != null) {
            // Keys starting with "#" are dropped as comments. In extension directories a "parent"
            // key is also dropped, so an extension cannot override the app's parent entry.
            if (key.startsWith("#") || isExtParent(key, ext)) {
              itr.remove();
            }
          }
        }
        return configMap;
      }
    }
    // A missing or empty file yields null, which getAppFlagData treats as no data.
    return null;
  }

  /**
   * 判断是否是扩展父app标识.
   */
  private static boolean isExtParent(String key, boolean ext) {
    return ext && "parent".equals(key);
  }

  /**
   * 获取app使用的数据源标识.
   */
  static String getDataSourceId(String config, IEmapApp app) {
    String dsId = null;
    if (! StringTool.isEmpty(config)) {
      String[] tmpArr = StringTool.separateString(config, ",", true);
      // The config is a comma list. A single entry other than $parentDS is returned even when that
      // data source does not exist; the missing source is only logged.
      if (tmpArr.length == 1 && ! "$parentDS".equals(tmpArr[0])) {
        if (! InitialDataSource.hasDataSource(tmpArr[0])) {
          LOG.error("Not found the app [" + app.getName()
              + "] required data source [" + tmpArr[0] + "].");
        }
        dsId = tmpArr[0];
      } else {
        boolean useParent = false;
        // Otherwise the first entry that is $parentDS or an existing data source decides.
        // $parentDS leaves the result null so the parent's source is used, and an existing id is
        // returned. For example, "a,b,$parentDS" with only b defined warns about a and returns b.
        for (int i = 0; i < tmpArr.length; i++) {
          if ("$parentDS".equals(tmpArr[i])
              || InitialDataSource.hasDataSource(tmpArr[i])) {
            if ("$parentDS".equals(tmpArr[i])) {
              useParent = true;
            } else {
              dsId = tmpArr[i];
            }
            break;
          } else {
            LOG.warn("The app [" + app.getName()
                + "] required data source [" + tmpArr[i] + "] does not exist.");
          }
        }
        // If no entry matches, the first entry is returned after an error is logged; for example,
        // "x,y" with neither defined returns "x". A lone "$parentDS" goes through the loop and
        // returns null.
        if (! useParent && dsId == null) {
          LOG.error("All of the app [" + app.getName()
              + "] required data sources [" + config + "] does not exist.");
          dsId = tmpArr[0];
        }
      }
    }
    return dsId;
  }

  /**
   * 初始化运行标识.
   */
  static void initRunFlag(AppManager manager, File rootAppDir,
      Map<String, String> runFlags, String delayAppConfig) {
    // Flags are rebuilt from scratch on each call.
    runFlags.clear();
    // If PlatformEnv.checkTimeMargin(true) passes, the default is "R" and only runconf.properties
    // changes it. Otherwise the default is "S", and emapLogger, logview and emapAuth are set to
    // "R" before the file is read, so the file can still override those three.
    if (PlatformEnv.checkTimeMargin(true)) {
      // 默认运行整个系统
      manager.setDefaultRunFlag("R");
      readRunFlag(rootAppDir, runFlags);
    } else {
      // 默认仅运行必需的
      manager.setDefaultRunFlag("S");
      runFlags.put("emapLogger", "R");
      runFlags.put("logview", "R");
      runFlags.put("emapAuth", "R");
      readRunFlag(rootAppDir, runFlags);
    }
    if (! StringTool.isEmpty(delayAppConfig)) {
      String[] arr = StringTool.separateString(delayAppConfig, ",", true);
      // Each app named in delayAppConfig gets "D" unless its flag is already the "S" or "H"
      // literal. Apps with no explicit flag (null) also get "D".
      for (String one : arr) {
        String flag = runFlags.get(one);
        if (flag != "S"
            && flag != "H") {
          runFlags.put(one, "D");
        }
      }
    }
  }

  /**
   * 读取app的运行标识.
   */
  private static void readRunFlag(File rootAppDir, Map<String, String> runFlags) {
    File runFlagFile = new File(rootAppDir, "runconf.properties");
    if (runFlagFile.isFile()) {
      try {
        Properties p = new Properties();
        Utility.loadProperties(p, new FileInputStream(runFlagFile));
        // Only the values S, H and D are copied; any other value, including R, is ignored and
        // leaves the default in force.
        for (Map.Entry<Object, Object> e : p.entrySet()) {
          String v = (String) e.getValue();
          if ("S".equals(v)) {
            runFlags.put((String) e.getKey(), "S");
          } else if ("H".equals(v)) {
            runFlags.put((String) e.getKey(), "H");
          } else if ("D".equals(v)) {
            runFlags.put((String) e.getKey(), "D");
          }
        }
      } catch (Exception ex) {
        // A read failure is only logged and keeps the flags set before the call.
        LOG.error("Error in read [runconf.properties].", ex);
      }
    }
  }

  /**
   * 生成系统app的初始化对象, 并按优先级加入初始化列表.
   */
  static void prepareSysContainer(SysContainer app, String name,
      WebApplicationContext spring, List<AppInitObj> initApps) {
    // System containers stay at the front of the list in ascending priority. The new entry goes
    // before the first non-system entry or the first system entry with a larger priority, so equal
    // priorities keep insertion order. For example, with priorities 1 and 3 present, a new
    // priority 2 goes between them.
    int priority = app.getPriority();
    ListIterator<AppInitObj> litr = initApps.listIterator();
    while (litr.hasNext()) {
      AppInitObj obj = litr.next();
      if (! (obj.getApp() instanceof SysContainer)) {
        // previous() steps back over the element just returned, so add() inserts before it.
        litr.previous();
        litr.add(new AppInitObj(name, app, spring));
        return;
      }
      if (priority < ((SysContainer) obj.getApp()).getPriority()) {
        litr.previous();
        litr.add(new AppInitObj(name, app, spring));
        return;
      }
    }
    initApps.add(new AppInitObj(name, app, spring));
  }

  /**
   * 检查系统app的配置数据.
   */
  static void checkSysAppConfig(String config, List<String> sysAppNames) {
    // Config forms: "name" appends; "new-old" replaces old in place with new, or appends new if
    // old is absent; "-old" removes old. For example, "b-a" on [a, c] gives [b, c].
    if (! StringTool.isEmpty(config)) {
      int index = config.indexOf('-');
      if (index == -1) {
        sysAppNames.add(config);
      } else {
        String appName = config.substring(index + 1);
        if (index > 0) {
          String newName = config.substring(0, index);
          int pos = sysAppNames.indexOf(appName);
          if (pos == -1) {
            sysAppNames.add(newName);
          } else {
            sysAppNames.set(pos, newName);
          }
        } else {
          sysAppNames.remove(appName);
        }
      }
    }
  }

  /**
   * 检查系统app的标识文件.
   */
  static void checkSysAppFlagFile(File root, List<String> sysAppNames, AppManager manager) {
    Set<String> delSet = new HashSet<String>();
    // Each app directory with a qualifying EMAP_SYS file is added as a system app, and the names
    // listed in those files are collected. Removal waits until every directory is scanned, so a
    // listed name is removed even if it was added later, including a flagged app's own name.
    for (File dir : root.listFiles()) {
      File flag = getSysAppFlagFile(dir, manager);
      if (flag != null) {
        readSysAppFlagFile(flag, delSet);
        sysAppNames.add(dir.getName());
      }
    }
    if (! delSet.isEmpty()) {
      Iterator<String> itr = sysAppNames.iterator();
      while (itr.hasNext()) {
        if (delSet.contains(itr.next())) {
          itr.remove();
        }
      }
    }
  }

  /**
   * 读取系统app的标识文件数据.
   */
  private static void readSysAppFlagFile(File file, Set<String> delSet) {
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      String tmpStr = StringTool.toString(in, "UTF-8");
      if (! StringTool.isEmpty(tmpStr)) {
        // The file content is split on newlines, carriage returns, tabs and spaces; each piece is
        // a name to remove.
        String[] arr = StringTool.separateString(tmpStr, "\n\r\t ", true);
        delSet.addAll(Arrays.asList(arr));
      }
    } catch (IOException ex) {
      LOG.error("Error in read sys flag [" + file + "].", ex);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * 获取系统app的标识文件.
   */
  static File getSysAppFlagFile(File dir, AppManager manager) {
    File result = null;
    if (isAppDir(dir)) {
      result = new File(dir, SYS_FLAG_FILE);
      // The flag file counts only when it is a file and the app's run flag is the "R" literal.
      if (! result.isFile() || manager.getAppRunFlag(dir.getName()) != "R") {
        result = null;
      }
    }
    return result;
  }

  /**
   * 判断是否一个app的目录.
   */
  static boolean isAppDir(File dir) {
    String name = dir.getName();
    // ROOT and PLUGINS are excluded, as is any name whose second-to-last character is '$', such as
    // "demo$1". Any other directory qualifies only if it contains an EMAP_APP file.
    if (! dir.isDirectory()
        || "ROOT".equalsIgnoreCase(name)
        || "PLUGINS".equalsIgnoreCase(name)) {
      return false;
    }
    int len = name.length();
    if (len > 2 && name.charAt(len - 2) == '$') {
      return false;
    }
    return new File(dir, "EMAP_APP").isFile();
  }

  /**
   * 获取web目录下的文件验证码.
   */
  static String getWebCheckSum(File path, File[] exts) {
    // The result is the JSP file count, "_", and the sum of their modification times in base 32.
    // For example, 3 files whose times sum to 1000 give "3_v8". Any change in count or timestamps
    // changes the value, and null is returned when no files are counted.
    IntegerRef count = new IntegerRef(0);
    LongRef timeSum = new LongRef(0L);
    checkWebJSP(path, count, timeSum);
    for (File ext : exts) {
      // Extension directories contribute only their web subdirectory; the main path is scanned as
      // given.
      checkWebJSP(new File(ext, "web"), count, timeSum);
    }

    String result = null;
    if (count.value > 0) {
      result = Integer.toString(count.value).concat("_")
          .concat(Long.toString(timeSum.value, 32));
    }
    return result;
  }

  /**
   * 计算web目录下的文件数量和修改时间总和.
   */
  private static void checkWebJSP(File path, IntegerRef count, LongRef timeSum) {
    // Directories in the returned array are recursed into; every other entry adds one to the count
    // and its lastModified to the sum.
    for (File file : FileTool.getFiles(path, ".jsp", true)) {
      if (file.isDirectory()) {
        checkWebJSP(file, count, timeSum);
      } else {
        count.value++;
        timeSum.value += file.lastModified();
      }
    }
  }

  /**
   * 清除上下文的临时目录.
   */
  static void clearContextTemp(File path, String prefix, String checkSum) {
    if (path.isDirectory()) {
      for (File file : path.listFiles()) {
        String fName = file.getName();
        // Deletes each subdirectory whose name has the prefix but a suffix other than the
        // checksum. For example, prefix "ctx_" with checksum "3_v8" keeps ctx_3_v8 and deletes
        // ctx_2_ab. A null checksum deletes every prefixed directory.
        if (file.isDirectory()
            && fName.startsWith(prefix) && ! fName.substring(prefix.length()).equals(checkSum)) {
          FileTool.deleteDir(file);
        }
      }
    }
  }

}
