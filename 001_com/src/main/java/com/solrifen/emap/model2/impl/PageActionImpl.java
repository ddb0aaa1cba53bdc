/*
 * Page action bound by name to an action class. Configuration fills the alias, the multi-record
 * flag, the action reference and any special parameters. initialize(page) then computes the
 * callable path and builds and initializes an ActionProxy. Both getAction methods delegate to that
 * proxy, so they only work after initialize has run.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.model2.action.ActionProxy;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.share.EternaException;

/**
 * 页面动作
 *
 */
public class PageActionImpl implements IEmapPage.Action {

  private String alias;
  private boolean multiple;
  private String path;
  private String actionRef;
  private IEmapPage page;
  /**
   * This map stays null unless addSpecialParam was called, and it is handed to the proxy as it is.
   */
  private Map<String, Boolean> specialParams;
  private ActionProxy actionProxy;

  /**
   * 初始化
   *
   * @param page
   *          所在页面
   */
  public void initialize(IEmapPage page) throws EternaException {
    this.page = page;
    // The path is built as page name + "/" + alias + ".do"; for example, page "user" with alias
    // "list" gives "user/list.do".
    this.path = page.getName().concat("/".concat(alias).concat(".do"));

    IEmapApp app = page.getContainer().getApp();
    // The proxy is told whether the owning page has an intervention. On a page that resolves the
    // intervention lazily, this call can trigger that lookup.
    this.actionProxy = new ActionProxy(actionRef, app.getAppContext(),
        this.page.getIntervention() != null, specialParams);
    this.actionProxy.init();
  }

  /**
   * 获取动作别名
   *
   * @return 动作别名
   */
  @Override
  public String getAlias() {
    return alias;
  }

  /**
   * 设置动作别名
   *
   * @param name
   *          动作别名
   */
  public void setAlias(String name) {
    this.alias = name;
  }

  /**
   * 动作模式是否为多记录
   *
   * @return 是否多记录
   */
  @Override
  public boolean isMultiple() {
    return multiple;
  }

  /**
   * 设置页面模式是否为多记录
   *
   * @param multiple
   *          是否为多记录
   */
  public void setMultiple(boolean multiple) {
    this.multiple = multiple;
  }

  @Override
  public boolean needStoreResult() {
    // Plain page actions always store their result; PageModelImpl returns false here.
    return true;
  }

  /**
   * 获取可调用路径
   *
   * @return 可调用路径
   */
  @Override
  public String getPath() {
    return path;
  }

  @Override
  public <T> IEmapAction<T> getAction() {
    return this.actionProxy.getAction();
  }

  @Override
  public <T> IEmapAction<T> getAction(Class<?> type) {
    return this.actionProxy.getAction(type);
  }

  /**
   * 设置动作
   *
   * @param actionRef
   *          动作类名
   */
  public void setActionRef(String actionRef) {
    this.actionRef = actionRef;
  }

  @Override
  public IEmapPage getBinder() {
    return page;
  }

  public void addSpecialParam(String itemName, boolean mustExists) {
    if (specialParams == null) {
      specialParams = new HashMap<String, Boolean>();
    }
    // A later call with the same item name replaces the earlier mustExists flag.
    specialParams.put(itemName, Boolean.valueOf(mustExists));
  }
}
