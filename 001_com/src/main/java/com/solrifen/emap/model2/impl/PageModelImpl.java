/*
 * Page model that also acts as a page action, so models can be listed and printed wherever actions
 * are expected. The configured form holds an alias and a model reference name, and initialize
 * creates the model from the factory and binds the page. The wrapping form copies the alias and
 * model from another Model and has no reference. As an action it has no path, stores no result and
 * is never multi-record, and both getAction methods always throw UnsupportedOperationException.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.model2.IEmapPage.Model;

import self.micromagic.eterna.share.EternaFactory;

/**
 * 页面模型
 *
 */
class PageModelImpl implements IEmapPage.Model, IEmapPage.Action {

  private final String alias;
  private final String modelRef;
  private IEmapPage page;
  private IEmapModel model;

  /**
   * 构造新的页面模型对象
   *
   * @param alias
   *          页面模型别名
   * @param ref
   *          页面模型引用
   */
  public PageModelImpl(String alias, String ref) {
    this.alias = alias;
    this.modelRef = ref;
  }

  /**
   * 构造新的页面模型对象
   *
   * @param base
   *          基础页面模型
   * @param page
   *          页面
   */
  PageModelImpl(Model base, IEmapPage page) {
    // Used by PageImpl.trans2Action; the alias, model and page are set directly, so no factory
    // lookup happens.
    this.alias = base.getAlias();
    this.modelRef = null;
    this.page = page;
    this.model = base.getModel();
  }

  /**
   * 初始化页面模型对象
   *
   * @param factory
   *          工厂实例
   * @param page
   *          页面
   */
  public void initialize(EternaFactory factory, IEmapPage page) {
    // The factory object named by modelRef must be an IEmapModel, or this cast throws
    // ClassCastException.
    this.model = (IEmapModel) factory.createObject(modelRef);
    this.page = page;
  }

  /**
   * 获取页面模型别名
   *
   * @return 页面模型别名
   */
  @Override
  public String getAlias() {
    return alias;
  }

  /**
   * 获取事件模型
   *
   * @return 事件模型
   */
  @Override
  public IEmapModel getModel() {
    return model;
  }

  /**
   * 获取所属页面
   *
   * @return 所属页面
   */
  @Override
  public IEmapPage getBinder() {
    return page;
  }

  /**
   * 暂时不支持
   */
  @Override
  public boolean isMultiple() {
    return false;
  }

  /**
   * 本Action不存储结果集
   */
  @Override
  public boolean needStoreResult() {
    return false;
  }

  /**
   * 本Action禁止获取
   */
  @Override
  public <A> IEmapAction<A> getAction() {
    throw new UnsupportedOperationException();
  }

  /**
   * 本Action禁止获取
   */
  @Override
  public <A> IEmapAction<A> getAction(Class<?> aClass) {
    throw new UnsupportedOperationException();
  }

  /**
   * 本Action没有可调用路径
   */
  @Override
  public String getPath() {
    // The null path is why PageActionMeta prints no "url" pair for page models.
    return null;
  }
}
