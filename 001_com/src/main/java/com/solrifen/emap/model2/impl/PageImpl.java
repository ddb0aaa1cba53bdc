/*
 * Page configuration built up by setters and add calls, then finalized once by
 * initialize(factory). initialize takes the page container from the factory container, locates the
 * JSP forward path and checks the id of version 2 pages. It then initializes each action and
 * model, turns each function into a RoleInfo, and replaces empty maps with immutable empty ones.
 * After that, addFunc always throws, and addAction, addModel and addRoute throw when their map was
 * empty. Actions and models share one alias namespace. The intervention is a Spring bean looked up
 * lazily by name and cached.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.auth.PermissionLevel;
import com.solrifen.emap.auth.RoleType;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.biz.platform.DefValConverter;
import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.model2.IPageIntervention;
import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

/**
 * 页面配置对象
 *
 */
public class PageImpl implements IEmapPage, EternaObject {

  /** 日志 */
  private static final Logger LOG = EmapTool.getLog();
  /** 默认值转换实例 */
  private static DefValConverter defConverter;

  static {
    // One converter is shared by every page; addParam is its only user.
    defConverter = new DefValConverter();
  }

  private String name;
  private String desc;
  private PageContainer pageContainer;
  private String pageInterventionName;
  private IPageIntervention pageIntervention;
  private PermissionLevel permissionLevel;
  private int version;
  private String forwardPath;
  private boolean menu;
  private boolean allReqParam;
  private Map<String, Object> params;
  private Map<String, Boolean> links;
  private Map<String, Action> actions;
  private Map<String, Model> models;
  private Map<String, String> routes;
  private Map<String, PageFunc> funcs;
  private List<RoleInfo> roles;
  private boolean initialized;

  /**
   * links and params stay null until their first add call, and roles stays null until initialize,
   * so getRoles needs initialize to have run.
   */
  public PageImpl() {
    // 设置默认权限为需要登录
    this.permissionLevel = PermissionLevel.NEED_LOGIN;
    this.actions = new HashMap<String, Action>(8);
    this.models = new HashMap<String, Model>(2);
    this.routes = new HashMap<String, String>(8);
    this.funcs = new HashMap<String, PageFunc>(8);
  }

  /**
   * 初始化页面，初始化路径，动作以及模型
   *
   * @param factory
   *          工厂类
   * @return 是否已初始化过
   * @throws EternaException
   *           Eterna异常
   */
  public boolean initialize(EternaFactory factory) throws EternaException {
    // Returns false on the first call and true on every later one. The flag is set before any
    // work, so a later call returns true even if the first one threw.
    if (initialized) {
      // 如果已初始化过直接返回true
      return true;
    }
    initialized = true;
    factory.setAttribute("version", this.version);
    FactoryContainer c = factory.getFactoryContainer();
    // The container may be absent, which leaves forwardPath null.
    pageContainer = (PageContainer) c.getAttribute("pageContainer");
    // 根据pageContainer属性获取页面路径
    if (pageContainer != null) {
      forwardPath = pageContainer.getApp().locateJSP(pageContainer);
    }
    // 对于V2的页面进行ID的检查
    if (this.version >= 2) {
      // checkPageId reads pageContainer, so version 2 pages depend on the "pageContainer"
      // attribute being set.
      checkPageId();
    }
    // 初始化路由信息
    if (routes.isEmpty()) {
      routes = Collections.emptyMap();
    }
    // 初始化页面动作
    if (actions.isEmpty()) {
      actions = Collections.emptyMap();
    } else {
      // Each stored action is a PageActionImpl, because addAction only accepts that type;
      // initialize builds its proxy, which asks this page for its intervention.
      for (Action action : actions.values()) {
        ((PageActionImpl) action).initialize(this);
      }
    }
    // 初始化模型
    if (models.isEmpty()) {
      models = Collections.emptyMap();
    } else {
      // Models are added only through addModel as PageModelImpl; initialize creates each
      // referenced model from the factory.
      for (Model model : models.values()) {
        ((PageModelImpl) model).initialize(factory, this);
      }
    }
    // 初始化对应的函数
    if (funcs.isEmpty()) {
      // Roles are built after the actions are final, because func2Role checks each function's
      // action aliases against the actions map.
      roles = Collections.emptyList();
    } else {
      this.roles = new ArrayList<RoleInfo>(this.funcs.size());
      for (PageFunc func : funcs.values()) {
        this.roles.add(func2Role(func));
      }
    }
    // 清空Map对象
    funcs = Collections.emptyMap();
    return false;
  }

  /**
   * 获取页面容器实现类
   *
   * @return 页面容器实现类
   */
  public PageContainer getContainer() {
    return pageContainer;
  }

  /**
   * 检查页面ID的合法性
   *
   * @throws EternaException
   *           Eterna异常
   */
  private void checkPageId() {
    // Exactly one '/' that is not the first character is accepted. For example, "emp/list" and
    // "emp/" pass, while "emp", "/emp" and "a/b/c" throw.
    String id = pageContainer.getId();
    // ppp/ppp格式
    int index = id.indexOf('/');
    if (index > 0) {
      // 如果不存在第二个'/'则合法
      if (id.indexOf('/', index + 1) <= 0) {
        return;
      }
    }
    throw new EternaException("Error page id [" + id + "] in V2");
  }

  /**
   * 获取页面名称
   *
   * @return 页面名称
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * 设置页面名称
   *
   * @param name
   *          页面名称
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * 获取描述
   *
   * @return 描述
   */
  @Override
  public String getDesc() {
    return desc;
  }

  /**
   * 设置页面描述
   *
   * @param desc
   *          页面描述
   */
  public void setDesc(String desc) {
    this.desc = desc;
  }

  /**
   * 获取页面过滤器
   *
   * @return 页面过滤器
   */
  public IPageIntervention getIntervention() {
    // 若页面过滤器的名字为空则直接返回空
    if (this.pageInterventionName == null) {
      return null;
    }
    // Returns null when no name is set. The bean is fetched only when it is not yet cached and a
    // container exists; without a container, null is returned uncached and the lookup is tried
    // again on the next call.
    IPageIntervention tmp = this.pageIntervention;
    // 获取对应过滤器名字的bean,若不存在则记录错误日志
    if (tmp == null && pageContainer != null) {
      try {
        this.pageIntervention = tmp = pageContainer.getApp().getSpring()
            .getBean(this.pageInterventionName, IPageIntervention.class);
      } catch (Exception ex) {
        String appName = pageContainer.getAppName();
        String pageId = pageContainer.getId();
        String msg = "#E2140600019 Not found intervention ["
            + this.pageInterventionName + "] in "
            + getPageInfo(appName, pageId);
        LOG.error(msg, ex);
        // Clearing the name makes every later call return null at once instead of repeating the
        // failed lookup.
        this.pageInterventionName = null;
      }
    }
    return tmp;
  }

  /**
   * 设置页面过滤器
   *
   * @param name
   *          过滤器字符串
   */
  public void setPageInterventionName(String name) {
    this.pageInterventionName = name;
  }

  /**
   * 获取权限等级对象
   *
   * @return 权限等级对象
   */
  @Override
  public PermissionLevel getPermissionLevel() {
    return permissionLevel;
  }

  /**
   * 设置权限等级
   *
   * @param level
   *          权限字符串
   */
  public void setPermissionLevelName(String level) {
    // An empty level sets the permission level to null, and an unrecognized name becomes NONE.
    if (StringTool.isEmpty(level)) {
      this.permissionLevel = null;
      return;
    }
    PermissionLevel tmp = PermissionLevel.createPermisionLevel(level);
    this.permissionLevel = tmp == null ? PermissionLevel.NONE : tmp;
  }

  /**
   * 获取版本
   *
   * @return 版本
   */
  @Override
  public int getVersion() {
    return version;
  }

  /**
   * 设置版本
   *
   * @param version
   *          版本
   */
  public void setVersion(int version) {
    this.version = version;
  }

  /**
   * 页面是否显示在菜单中
   *
   * @return 是否显示在菜单中
   */
  @Override
  public boolean isMenu() {
    return menu;
  }

  /**
   * 设置页面是否显示在菜单中
   *
   * @param menu
   *          是否显示在菜单中
   */
  public void setMenu(boolean menu) {
    this.menu = menu;
  }

  /**
   * 获取转发路径
   *
   * @return 转发路径。
   */
  @Override
  public String getForwardPath() {
    return forwardPath;
  }

  /**
   * 获取是否需要所有的请求参数
   *
   * @return 是否需要所有的请求参数
   */
  @Override
  public boolean needAllReqParam() {
    return allReqParam;
  }

  /**
   * 设置是否需要所有的请求参数
   *
   * @param allReqParam
   *          是否需要所有的请求参数
   */
  public void setAllReqParam(boolean allReqParam) {
    this.allReqParam = allReqParam;
  }

  /**
   * 获取参数的集合
   *
   * @return 参数的集合
   */
  @Override
  public Map<String, Object> getParams() {
    // Callers get a read-only view, or null when no parameter was added.
    return params == null ? null : Collections.unmodifiableMap(params);
  }

  /**
   * 添加参数
   *
   * @param name
   *          名字
   * @param from
   *          参数值来源
   */
  public void addParam(String name, String from) {
    if (params == null) {
      params = new HashMap<String, Object>();
    }
    // The stored value is the converter's output for the source string, not the string itself; a
    // repeated name replaces the earlier value.
    params.put(name, defConverter.convert(from));
  }

  /**
   * 生成连接字符串
   *
   * @return 连接字符串
   */
  @Override
  public String[] getLinks() {
    if (links == null) {
      return StringTool.EMPTY_STRING_ARRAY;
    }
    // Only the paths are returned; the global flags stored with them are not exposed here.
    return links.keySet().toArray(new String[links.size()]);
  }

  /**
   * 添加链接字符串
   *
   * @param path
   *          连接路径
   * @param global
   *          是否需要切换应用
   */
  public void addLink(String path, boolean global) {
    if (StringTool.isEmpty(path)) {
      return;
    }
    if (links == null) {
      links = new HashMap<String, Boolean>();
    }
    // A global path only gets a leading "/", while other paths are resolved against the current
    // app's name; adding the same path again overwrites its flag.
    String tmpPath = global ? StringTool.checkBegin(path, "/")
        : PageInfoTool.checkAppPath(path,
            AppManager.currentApp().getName());
    links.put(tmpPath, global ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * 获取页面动作
   *
   * @return 页面动作
   */
  @Override
  public Action[] getActions() {
    // The order follows HashMap iteration, not the order in which actions were added.
    return actions.values().toArray(new Action[actions.size()]);
  }

  /**
   * 获取Model
   *
   * @return Model
   */
  @Override
  public Model[] getModels() {
    return models.values().toArray(new Model[models.size()]);
  }

  /**
   * 获取别名对应的页面动作
   *
   * @param name
   *          页面动作别名
   * @return 页面动作
   */
  @Override
  public Action getAction(String name) {
    return actions.get(name);
  }

  /**
   * 添加页面的动作
   *
   * @param action
   *          页面的动作
   */
  public void addAction(PageActionImpl action) {
    // The alias must be unique across both actions and models, or checkDuplicate throws.
    String alias = action.getAlias();
    // 检查alias是否不重复
    checkDuplicate(alias);
    actions.put(alias, action);
  }

  /**
   * 添加页面方法
   *
   * @param func
   *          页面方法
   */
  public void addFunc(PageFunc func) {
    String name = func.getName();
    // 检查方法名字是否存在
    if (this.funcs.containsKey(name)) {
      throw new EternaException("Duplicate func name [" + name + "] in "
          + getPageInfo(null, this.getName()));
    }
    this.funcs.put(name, func);
  }

  /**
   * 获取页面角色
   *
   * @return 页面角色
   */
  @Override
  public List<RoleInfo> getRoles() {
    return Collections.unmodifiableList(this.roles);
  }

  /**
   * 创建页面角色
   *
   * @param func
   *          页面方法
   * @return 页面角色
   */
  private RoleInfo func2Role(PageFunc func) {
    RoleInfo info = new RoleInfo();
    info.setType(RoleType.FUNC);
    // 设置函数名称
    info.setName(func.getName());
    // 设置函数描述
    info.setDesc(func.getDesc());

    // Aliases that name no action on this page are skipped. Each known alias yields
    // "/sys/<app>/<pageId>/<alias>.do"; for example, app "hr", page "emp/list" and alias "save"
    // give "/sys/hr/emp/list/save.do".
    String[] arr = StringTool.separateString(func.getActions(), ",", true);
    if (arr != null) {
      for (String one : arr) {
        if (actions.containsKey(one)) {
          StringAppender aPath = StringTool.createStringAppender(32);
          aPath.append("/sys/").append(pageContainer.getAppName()).append('/')
              .append(pageContainer.getId()).append('/').append(one)
              .append(".do");
          info.addPath(aPath.toString(), "normal", false, true);
        }
      }
    }
    return info;
  }

  /**
   * 添加模型
   *
   * @param alias
   *          模型别名
   * @param ref
   *          模型引用
   */
  public void addModel(String alias, String ref) {
    checkDuplicate(alias);
    models.put(alias, new PageModelImpl(alias, ref));
  }

  /**
   * 检查别名的唯一性
   *
   * @param alias
   *          别名
   * @throws EternaException
   *           如果别名重复则抛出Eterna异常
   */
  private void checkDuplicate(String alias) {
    // Both maps are checked, so a model cannot reuse an action's alias, nor an action a model's.
    if (actions.containsKey(alias) || models.containsKey(alias)) {
      throw new EternaException("Duplicate action/model alias [" + alias
          + "] in " + getPageInfo(null, this.getName()));
    }
  }

  /**
   * 获取路由信息
   *
   * @return 路由信息
   */
  @Override
  public Map<String, String> getRoutes() {
    return Collections.unmodifiableMap(routes);
  }

  /**
   * 添加路由id
   *
   * @param id
   *          路由id
   */
  public void addRoute(String id) {
    if (routes.containsKey(id)) {
      throw new EternaException("Duplicate route id [" + id + "] in "
          + getPageInfo(null, this.getName()));
    }
    // Each '/' in the route id becomes '_', so "emp/list" maps to "emp_list".
    routes.put(id, id.replace('/', '_'));
  }

  /**
   * 获取页面信息
   *
   * @param appName
   *          应用名字
   * @param pageId
   *          页面id
   * @return 页面信息
   */
  private static String getPageInfo(String appName, String pageId) {
    // A null app name is reported as the current app's name.
    String tmpName = appName == null ? AppManager.currentApp().getName() : appName;
    return "app [" + tmpName + "]'s page [" + pageId + "].";
  }

  /**
   * 将页面模型转换成页面动作
   *
   * @param model
   *          页面模型
   * @param page
   *          页面
   * @return 页面动作
   */
  static public Action trans2Action(Model model, IEmapPage page) {
    // PageModelImpl implements both interfaces, so a model that is already an Action is returned
    // as is; any other model is wrapped.
    return (model instanceof Action) ? (Action) model : new PageModelImpl(
        model, page);
  }
}
