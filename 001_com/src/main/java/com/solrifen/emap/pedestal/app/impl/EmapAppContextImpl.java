/*
 * Builds and holds one application's configuration objects: its share container, role definitions,
 * data models, parameter models, actions, dictionaries and pages. Each kind is loaded from the
 * app's resources into its own map during init. Lookups search this context's maps first and, for
 * most kinds, fall back to the parent app's context, so a child app sees inherited definitions. A
 * root app loads only the share container, role definitions, data models and real roles. init must
 * run before any lookup, and its steps depend on order: the share container feeds every later
 * loader, and real roles are built last from role definitions and page roles.
 */
package com.solrifen.emap.pedestal.app.impl;

import com.solrifen.emap.auth.PermissionLevel;
import com.solrifen.emap.base.common.EternaTool;
import com.solrifen.emap.base.platform.PlatformEnv;
import com.solrifen.emap.base.platform.SpringObjFinder;
import com.solrifen.emap.biz.dictionary.DictionaryTable;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.model2.container.ActionContainer;
import com.solrifen.emap.model2.container.ActionFlowContainer;
import com.solrifen.emap.model2.container.BizModelContainer;
import com.solrifen.emap.model2.container.DataModelContainer;
import com.solrifen.emap.model2.container.DicContainer;
import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.model2.container.RoleContainer;
import com.solrifen.emap.model2.impl.RoleInfo;
import com.solrifen.emap.pedestal.app.DictionaryContainer;
import com.solrifen.emap.pedestal.app.IActionFinder;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppContext;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.digester2.Digester;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.util.ResManager;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;
import self.micromagic.util.ref.BooleanRef;
import self.micromagic.util.ref.StringRef;

public class EmapAppContextImpl
        implements IEmapAppContext {
  // 默认的配置文件根目录
  private static String configRoot = "config/";
  // 默认的编译后的项目代码所在目录
  private static String classRoot = "classes/";
  // 默认的web资源配置的根目录
  private static String webRoot = "web/";
  // 默认的root应用的数据配置的根目录
  private static String rootAppData = "cp:/rootdata/";
  // 默认的数据模型配置目录
  private static String dataModelDir = "datamodel/";
  // 默认的数据模型配置的根目录
  private static String dataModelRoot = "cp:/" + dataModelDir;
  // 默认的参数模型配置目录
  private static String bizModelDir = "parammodel/";
  // 默认的参数模型配置的根目录
  private static String bizModelRoot = "cp:/" + bizModelDir;
  // 默认的动作配置的根目录
  private static String actionRoot = "cp:/action/";
  // 默认的动作流程配置的根目录
  private static String actionFlow = "cp:/actionflow/";
  // 默认的权限定义配置所在的根目录
  private static String roleRoot = classRoot + "authority/";
  // 共享用的digester
  private static Digester partDigester;
  // 是否为root应用
  private boolean rootApp;
  // 共享容器
  private FactoryContainer shareContainer;
  // 属于的应用
  private IEmapApp app;
  // 字典缓存
  private final Map<String, DictionaryContainer> dicCache;
  // 数据模型缓存
  private final Map<String, List<DataModelContainer>> dataModelCache;
  // 参数模型缓存
  private final Map<String, BizModelContainer> bizModelCache;
  // 动作缓存
  private final Map<String, ActionContainer> actionCache;
  // 页面缓存
  private final Map<String, PageContainer> pageCache;
  // 默认的权限级别
  private PermissionLevel defaultPermissionLevel;
  // 权限定义的缓存
  private final Map<String, RoleContainer> defineRoleCache;
  // 真实权限信息的缓存
  private final Map<String, RoleContainer> realRoleCache;
  // 动作查找器的缓存
  private final Map<String, IActionFinder> actionFinderCache;

  /**
   * 创建上下文对象.
   */
  public EmapAppContextImpl() {
    // The caches are final, so they are created here. Each maps an id to its container, except
    // dataModelCache, which maps an upper-cased name to a list of containers.
    this.dicCache = new HashMap();
    this.dataModelCache = new HashMap();
    this.bizModelCache = new HashMap();
    this.actionCache = new HashMap();
    this.pageCache = new HashMap();
    this.defineRoleCache = new HashMap();
    this.realRoleCache = new HashMap();
    this.actionFinderCache = new HashMap();

    // 在非common类时获取app对象
    ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();
    // When the thread's context class loader differs from the loader of AppManager, the app is
    // taken from AppManager.currentApp(); otherwise app stays null until init sets it.
    if (AppManager.class.getClassLoader() != threadLoader) {
      this.app = AppManager.currentApp();
    }
  }

  /**
   * Must be called before init. When true, init and destroy skip the parameter model, action,
   * dictionary and page steps, and data models are read from the root data directory.
   */
  public void setRootApp(boolean root) {
    this.rootApp = root;
  }

  /**
   * 初始化动作.
   */
  public void init(IEmapApp app) {
    this.app = app;
    // The share container is built first because every later loader reads it through
    // getShareContainer.
    this.initShareContainer(app);
    // Role definitions and pages must be loaded before initRealRole, which copies the defined
    // roles and scans pageCache for page roles.
    this.initDefineRole(app);
    this.initDataModel(app);
    if (!this.rootApp) {
      this.initBizModel(app);
      this.initAction(app);
      this.initDictionary(app);
      this.initPage(app);
    }
    this.initRealRole(app, this);
  }

  // 对共享容器进行初始化.
  private void initShareContainer(IEmapApp app) {
    // part is false, so the container id ends in "/share" and no part digester is used.
    this.shareContainer = makeAppShareContainer(app, false);
  }

  /**
   * 创建app的共享容器.
   */
  public static FactoryContainer makeAppShareContainer(IEmapApp app,
                                                       boolean part) {
    // Collects the eterna.xml resources under config/ and builds from them a share container
    // chained to the parent's. Its id is the app name plus "/share", or "/partShare" when part is
    // true; for example, app "demo" gives "demo/share".
    List<ConfigResource> resList = app.getResources("eterna.xml", configRoot,
            false);
    Iterator<ConfigResource> itr = resList.iterator();
    // 仅保留根据的配置
    while (itr.hasNext()) {
      // Resources whose name is not exactly eterna.xml are dropped, so only those files feed the
      // container.
      if (!"eterna.xml".equals(itr.next().getName())) {
        itr.remove();
      }
    }
    // With no eterna.xml, the app gets no container of its own and reuses its parent's share
    // container, or the global one.
    if (resList.isEmpty()) {
      return getParentShareContainer(app);
    }
    String[] configs = new String[resList.size()];
    itr = resList.iterator();
    for (int i = 0; i < configs.length; i++) {
      configs[i] = itr.next().getConfig();
    }

    String id = app.getName().concat(part ? "/partShare" : "/share");
    Map<String, Object> attrs = new HashMap();
    // These attributes make the app's class loader and its Spring beans available to the
    // configurations being parsed.
    attrs.put("eterna.classLoader", app.getClassLoader());
    attrs.put("ext.spring", new SpringObjFinder(app.getSpring()));

    // Part containers are parsed with the share_part_rules digester; otherwise null is passed as
    // the digester.
    Digester digester = part ? getPartDigester() : null;
    return EternaTool.getFactoryContainer(id, configs, digester, attrs,
            getParentShareContainer(app), false);
  }

  // 获取父共享容器
  private static FactoryContainer getParentShareContainer(IEmapApp app) {
    IEmapApp parentApp = app.getParent();
    IEmapAppContext parent = parentApp != null ? parentApp.getAppContext() : null;
    // When there is no parent app, or the parent has no context, the global container from
    // ContainerManager is used.
    if (parent == null) {
      return ContainerManager.getGlobalContainer();
    }
    return parent.getShareContainer();
  }

  // 获取共享用的digester
  private static Digester getPartDigester() {
    Digester tmp;
    // The digester is built once and kept in the static partDigester field for all later calls.
    if ((tmp = partDigester) != null) {
      return tmp;
    }
    try {
      Properties rConfig = new Properties();
      // The rule settings come from the Digester's config.properties and the rules from
      // share_part_rules.res beside IEmapModel. Any failure while loading is rethrown as
      // EternaException.
      Utility.loadProperties(rConfig, Digester.class.getResourceAsStream("config.properties"));
      ResManager resManager = new ResManager();
      resManager.load(IEmapModel.class.getResourceAsStream("share_part_rules.res"));
      partDigester = tmp = new Digester(resManager, rConfig);
      return tmp;
    } catch (Exception ex) {
      throw new EternaException("Error in init part rules.", ex);
    }
  }

  // 对应用中的字典进行初始化.
  private void initDictionary(IEmapApp app) {
    FactoryContainer share = getShareContainer();

    List<ConfigResource> list = app.getResources(".dic", classRoot, false);
    for (ConfigResource r : list) {
      DicContainer dicContainer = new DicContainer(r, share, app);
      for (DictionaryTable dic : dicContainer.listDic()) {
        DictionaryContainer container = new DictionaryContainer(app, r, dic);
        String id = dic.getId();
        DictionaryContainer old = this.dicCache.get(id);
        // When two files define the same dictionary id, the one met first is kept and later ones
        // are ignored without error.
        if (old == null) {
          this.dicCache.put(id, container);
        }
      }
    }
  }

  // 初始化权限定义的配置.
  private void initDefineRole(IEmapApp app) {
    // Extension role files (.ea) under classes/authority/ are handled first and write into
    // defineRoleCache.
    ExtRoleHandler handler = new ExtRoleHandler(".ea", roleRoot, app,
            this.defineRoleCache, this.getShareContainer());
    handler.execute();

    List<ConfigResource> resList = app.getResources("permission.xml", configRoot, false);
    /* 仅保留根据的配置 */
    List<ConfigResource> validList = new LinkedList();
    for (ConfigResource res : resList) {
      if ("permission.xml".equals(res.getName())) {
        // Inserting at index 0 reverses the order, so the first permission.xml returned by
        // getResources is processed last. Its non-empty defaultLevel therefore overrides any set
        // earlier.
        validList.add(0, res);
      }
    }
    for (ConfigResource res : validList) {
      RoleContainer container = new RoleContainer(res, this.getShareContainer(), app);
      EternaFactory factory = container.getFactory();
      Object pLevel = factory.getAttribute("defaultLevel");
      if (!StringTool.isEmpty(pLevel)) {
        this.defaultPermissionLevel = PermissionLevel.createPermisionLevel(pLevel);
      }

      int count = factory.getObjectCount();
      for (int i = 0; i < count; i++) {
        Object obj = factory.createObject(i);
        // Only RoleInfo objects are taken from the factory; other objects are skipped.
        if (obj instanceof RoleInfo) {
          RoleInfo roleInfo = (RoleInfo) obj;
          String id = roleInfo.getName();
          RoleContainer old = this.defineRoleCache.get(id);
          RoleContainer newRole = new RoleContainer(roleInfo, app, res);
          // A role id that appears again, from another file or from an .ea extension, is merged
          // into the existing container rather than replacing it.
          if (old != null) {
            old.merge(newRole);
          } else {
            this.defineRoleCache.put(id, newRole);
          }
        }
      }
    }
  }

  // 初始化真实的权限信息.
  private void initRealRole(IEmapApp app, IEmapAppContext context) {
    Iterator<RoleContainer> itr;
    // 创建真实的权限信息
    RoleContainer[] roles = context.getDefineRoles();
    for (RoleContainer role : roles) {
      String id = role.getId();
      // Roles whose id starts with emap.special.role. never get a real role entry.
      if (id.startsWith("emap.special.role.")) {
        continue;
      }
      RoleContainer realRole = this.realRoleCache.get(id);
      if (realRole == null) {
        // The first definition of an id creates a new container from it; matching roles found
        // later in ancestors are merged into that container.
        realRole = new RoleContainer(role, app);
        this.realRoleCache.put(id, realRole);
      } else {
        realRole.merge(role);
      }
    }

    // 处理父应用现有的真实权限信息
    IEmapAppContext parent = context.getParent();
    if (parent != null) {
      this.initRealRole(app, parent);
    }

    // 本应用的处理
    if (context == this) {
      itr = this.realRoleCache.values().iterator();
      while (itr.hasNext()) {
        RoleContainer container = itr.next();
        // Entries that are empty, or for which initParent against the whole map returns true, are
        // removed from the map.
        if (container.isEmpty() || container.initParent(this.realRoleCache)) {
          itr.remove();
        }
      }

      // Page roles are added after the cleanup, so the check above never removes them.
      for (PageContainer page : this.pageCache.values()) {
        this.initPageRole(app, page);
      }
    }
  }

  // 初始化页面中的权限信息.
  private void initPageRole(IEmapApp app, PageContainer page) {
    IEmapPage obj = page.getPage();
    // Only pages of version 2 or higher contribute roles. Each role is merged into the real role
    // of the same name, or stored as a new entry.
    if (obj.getVersion() >= 2) {
      for (RoleInfo info : obj.getRoles()) {
        String id = info.getName();
        RoleContainer newRole = new RoleContainer(info, app, page.getConfigResource());
        RoleContainer roleContainer = this.realRoleCache.get(id);
        if (roleContainer != null) {
          roleContainer.merge(newRole);
        } else {
          this.realRoleCache.put(id, newRole);
        }
      }
    }
  }

  // 对页面进行初始化.
  private void initPage(IEmapApp app) {
    // Page extension files (.epg) under web/ fill pageCache.
    ExtPageHandler handler = new ExtPageHandler(".epg", webRoot, app, this.pageCache,
            this.getShareContainer());
    handler.execute();
  }

  // 对数据模型的配置进行初始化.
  private void initDataModel(IEmapApp app) {
    FactoryContainer share = this.getShareContainer();

    // Root apps read .edm files from cp:/rootdata/, and other apps read them from cp:/datamodel/.
    List<ConfigResource> list = app.getResources(".edm",
            this.rootApp ? rootAppData : dataModelRoot, true);
    for (ConfigResource r : list) {
      DataModelContainer tmpContainer = new DataModelContainer(r, share, app);
      // Names are upper-cased, so lookups ignore case. Several files with one name, such as "User"
      // and "USER", go into the same list in load order.
      String name = tmpContainer.getId().toUpperCase();
      List<DataModelContainer> tmp = this.dataModelCache.get(name);
      if (tmp == null) {
        tmp = new ArrayList();
        this.dataModelCache.put(name, tmp);
      }
      tmp.add(tmpContainer);
    }

    if (!this.rootApp) {
      // Only non-root apps apply .edmx extensions from classes/datamodel/, and they do so after
      // the base models are in the cache.
      ExtDataModelHandler handler = new ExtDataModelHandler(".edmx", classRoot.concat(dataModelDir),
              app, this, this.dataModelCache, share);
      handler.execute();
    }
  }

  // 对参数模型的配置进行初始化.
  private void initBizModel(IEmapApp app) {
    FactoryContainer share = this.getShareContainer();

    List<ConfigResource> list = app.getResources(".epm", bizModelRoot, true);
    for (ConfigResource r : list) {
      BizModelContainer biz = new BizModelContainer(r, share, app);
      // Parameter model ids must be unique within one app; a second file with the same id throws,
      // naming both configs.
      BizModelContainer old = this.bizModelCache.put(biz.getId(), biz);
      if (old != null) {
        throw new EternaException("Duplicate biz model [" + biz.getId()
                + "] in app [" + app.getName() + "]'s config [" + r.getConfig()
                + "] and [" + old.getConfigResource() + "].");
      }
    }

    // Extensions (.epmx) under classes/parammodel/ run after all base models are cached, because
    // they look up their base by name.
    ExtBizModelHandler handler = new ExtBizModelHandler(".epmx", classRoot.concat(bizModelDir),
            app, this, this.bizModelCache, share);
    handler.execute();
  }

  // 对应用中的动作进行初始化.
  private void initAction(IEmapApp app) {
    FactoryContainer share = this.getShareContainer();

    List<ConfigResource> list = app.getResources(".eda", actionRoot, true);
    for (ConfigResource r : list) {
      this.addAction(app, new ActionContainer(r, share, app));
    }

    // Action flows share actionCache with plain actions, so an id used by both kinds throws in
    // addAction.
    list = app.getResources(".aflow", actionFlow, true);
    for (ConfigResource r : list) {
      this.addAction(app, new ActionFlowContainer(r, share, app));
    }
  }

  // 向应用中添加动作.
  private void addAction(IEmapApp app, ActionContainer ac) {
    // put runs before the check, so on a duplicate the map already holds the new container when
    // the exception is thrown.
    ActionContainer old = this.actionCache.put(ac.getId(), ac);
    if (old != null) {
      throw new EternaException("Duplicate action [" + ac.getId()
              + "] in app [" + app.getName() + "]'s config ["
              + ac.getConfigResource() + "] and ["
              + old.getConfigResource() + "].");
    }
  }

  /**
   * 销毁此上下文对象.
   */
  public void destroy() {
    this.app = null;
    this.shareContainer = null;
    this.defineRoleCache.clear();
    this.dataModelCache.clear();
    // Root apps never fill these four caches, so only non-root contexts clear them.
    if (!this.rootApp) {
      this.bizModelCache.clear();
      this.actionCache.clear();
      this.dicCache.clear();
      this.pageCache.clear();
    }
  }

  public FactoryContainer getShareContainer() {
    return this.shareContainer;
  }

  public DictionaryContainer getDictionary(String id) {
    // An id not found here is resolved through the parent chain. A local hit returns the variant
    // for the locale of the current AppData.
    DictionaryContainer tmp = this.dicCache.get(id);
    if (tmp == null) {
      IEmapAppContext p = this.getParent();
      return p == null ? null : p.getDictionary(id);
    }
    return tmp.getDictionaryContainerWithLocale(PlatformEnv.getLocale(AppData.getCurrentData()));
  }

  public DictionaryContainer[] getDictionaries() {
    DictionaryContainer[] arr = new DictionaryContainer[this.dicCache.size()];
    return this.dicCache.values().toArray(arr);
  }

  public PageContainer getPage(String name) {
    PageContainer tmp = this.pageCache.get(name);
    // Falls back to the parent only when the app extends its parent's web resources; otherwise an
    // unknown name yields null.
    if (tmp == null && app.isExtendWeb()) {
      IEmapAppContext p = this.getParent();
      return p == null ? null : p.getPage(name);
    } else {
      return tmp;
    }
  }

  public boolean reloadPage(String name, boolean init) {
    // getPage may reach a parent context, so the page that is cleared and reloaded can belong to
    // an ancestor app.
    PageContainer c = this.getPage(name);
    if (c != null) {
      c.clear();
      if (init) {
        c.get();
      }
      return true;
    }
    return false;
  }

  public String createPageId(String app, String module, String page) {
    // For module "*default" the id is just the page name; otherwise, for example, module "m" and
    // page "p" give "m/p".
    return "*default".equals(module) ? page : module.concat("/".concat(page));
  }

  public PageContainer[] getPages() {
    PageContainer[] arr = new PageContainer[this.pageCache.size()];
    return this.pageCache.values().toArray(arr);
  }

  public PermissionLevel getDefaultPermissionLevel() {
    return this.defaultPermissionLevel;
  }

  public RoleContainer getDefineRole(String roleId) {
    return this.defineRoleCache.get(roleId);
  }

  public RoleContainer[] getDefineRoles() {
    return this.defineRoleCache.values().toArray(new RoleContainer[this.defineRoleCache.size()]);
  }

  public RoleContainer[] getRealRoles() {
    return this.realRoleCache.values().toArray(new RoleContainer[this.realRoleCache.size()]);
  }

  public DataModelContainer getDataModel(String name) {
    // An empty name returns null at once, without asking the parent.
    if (StringTool.isEmpty(name)) {
      return null;
    }
    // A local hit returns the first container loaded under that name, whatever its data source.
    List<DataModelContainer> list = this.dataModelCache.get(name.toUpperCase());
    if (list == null) {
      IEmapAppContext p = this.getParent();
      return p == null ? null : p.getDataModel(name);
    } else {
      return list == null ? null : list.get(0);
    }
  }

  public DataModelContainer getDataModel(String name, String dataSourceId, BooleanRef dsCheckFail) {
    if (dataSourceId == null) {
      return this.getDataModel(name);
    } else {
      if (StringTool.isEmpty(name)) {
        return null;
      }
      String tmpId = dataSourceId;
      // The placeholder $APP_DS stands for this app's data source id. The resolved id is passed to
      // the parent so that ancestors match the same source.
      if ("$APP_DS".equals(dataSourceId)) {
        tmpId = this.app.getDataSourceId();
      }
      List<DataModelContainer> list = this.dataModelCache.get(name.toUpperCase());
      if (list != null) {
        for (DataModelContainer one : list) {
          if (tmpId.equals(one.getDataSourceId())) {
            if (dsCheckFail != null) {
              dsCheckFail.value = false;
            }
            return one;
          }
        }
        // When the name exists here but no container has that data source, dsCheckFail becomes
        // true and the parent is still searched; a match in the parent resets it to false.
        if (dsCheckFail != null) {
          dsCheckFail.value = true;
        }
      }
      IEmapAppContext p = this.getParent();
      return p == null ? null : p.getDataModel(name, tmpId, dsCheckFail);
    }
  }

  public DataModelContainer[] getDataModels() {
    // Flattens all per-name lists into one array; the extra 8 only adds initial capacity.
    List<DataModelContainer> list = new ArrayList(this.dataModelCache.size() + 8);
    for (List<DataModelContainer> tmp : this.dataModelCache.values()) {
      list.addAll(tmp);
    }
    DataModelContainer[] arr = new DataModelContainer[list.size()];
    return list.toArray(arr);
  }

  public BizModelContainer getBizModel(String name) {
    // Local models win; only missing names go to the parent chain, which ends in null at the root.
    BizModelContainer tmp = this.bizModelCache.get(name);
    if (tmp != null) {
      return tmp;
    }
    IEmapAppContext p = this.getParent();
    return p == null ? null : p.getBizModel(name);
  }

  public BizModelContainer[] getBizModels() {
    BizModelContainer[] arr = new BizModelContainer[this.bizModelCache.size()];
    return this.bizModelCache.values().toArray(arr);
  }

  public ActionContainer getAction(String name) {
    ActionContainer tmp = this.actionCache.get(name);
    if (tmp != null) {
      return tmp;
    }
    IEmapAppContext p = this.getParent();
    return p == null ? null : p.getAction(name);
  }

  public ActionContainer[] getActions() {
    ActionContainer[] arr = new ActionContainer[this.actionCache.size()];
    return this.actionCache.values().toArray(arr);
  }

  public <T> IEmapAction<T> findAction(Class<?> type, String id) {
    StringRef subId = new StringRef();
    IActionFinder finder = this.getActionFinder(id, subId);
    return finder.findAction(type, this, subId.getString());
  }

  public <T> IEmapAction<T> findAction(String id) {
    StringRef subId = new StringRef();
    IActionFinder finder = this.getActionFinder(id, subId);
    return finder.findAction(this, subId.getString());
  }

  private IActionFinder getActionFinder(String id, StringRef subId) {
    // Only the first colon splits the id. For example, "db:user:list" gives prefix "db" and subId
    // "user:list". An id without a colon throws.
    int index = id.indexOf(':');
    if (index == -1) {
      throw new EternaException("Not found action prefix in id [" + id + "]");
    }
    String actionPrefix = id.substring(0, index);
    IActionFinder finder = this.actionFinderCache.get(actionPrefix);
    if (finder == null) {
      // The finder is the Spring bean named "actionClass_" plus the prefix, for example
      // "actionClass_db". It is cached per prefix after the first lookup.
      finder = this.app.getSpring().getBean("actionClass_".concat(actionPrefix),
              IActionFinder.class);
      synchronized (this.actionFinderCache) {
        this.actionFinderCache.put(actionPrefix, finder);
      }
    }
    subId.setString(id.substring(index + 1));
    return finder;
  }

  public IEmapApp getApp() {
    return app;
  }

  public IEmapAppContext getParent() {
    // The parent context is not stored; it is read from the app's parent on each call, so app must
    // already be set.
    IEmapApp p = this.app.getParent();
    return p == null ? null : p.getAppContext();
  }

}
