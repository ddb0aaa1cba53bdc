/*
 * Holds the reference name of an action and resolves it from the app context on first use, then
 * hands out the cached action or a typed lookup of it.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IQueryAction;
import com.solrifen.emap.model2.IUpdateAction;
import com.solrifen.emap.model2.container.DataModelParamActionContainer;
import com.solrifen.emap.pedestal.app.IEmapAppContext;

import java.util.Map;

import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.share.EternaException;

/**
 * 动作代理，延迟获取所引用的动作，并按需转换为指定的类型。
 */
public class ActionProxy {

  private final String actionRef;
  private final Map<String, Boolean> specialParams;
  private final IEmapAppContext context;
  private final boolean hasIntervention;
  private IEmapAction<?> action;

  public ActionProxy(String actionRef, IEmapAppContext context, boolean hasIntervention, Map<String, Boolean> specialParams) {
    this.actionRef = actionRef;
    this.specialParams = specialParams;
    this.hasIntervention = hasIntervention;
    this.context = context;
  }

  public void init() {
    IEmapAction<?> tmpAction = this.context.findAction(this.actionRef);
    if (tmpAction == null) {
      throw new EternaException("Not found acion [" + this.actionRef + "] in app [" + this.context.getApp().getName() + "].");
    }
    // Without an intervention, a query action is looked up again typed to ResultRow, so its
    // results come back as raw rows.
    if (!this.hasIntervention && tmpAction instanceof IQueryAction) {
      tmpAction = this.context.findAction(ResultRow.class, this.actionRef);
    }
    // Special parameters wrap the resolved action last, after the ResultRow replacement.
    if (this.specialParams != null) {
      tmpAction = DataModelParamActionContainer.makeSpecialParamAction(this.specialParams, tmpAction);
    }
    this.action = tmpAction;
  }

  @SuppressWarnings("unchecked")
  public <T> IEmapAction<T> getAction() {
    if (this.action == null) {
      this.init();
    }
    return (IEmapAction<T>) this.action;
  }

  public <T> IEmapAction<T> getAction(Class<?> type) {
    IEmapAction<T> tmp = this.getAction();
    // A null or Object type, or an update action, returns the cached action from init; any other
    // type asks the context for a new typed lookup, which is returned without the
    // special-parameter wrapping.
    if (type == null || type == Object.class || tmp instanceof IUpdateAction) {
      return tmp;
    } else {
      return this.context.findAction(type, this.actionRef);
    }
  }

}
