/*
 * Lets an interceptor take over the execution of an action, given the DAO parameters and a wrapper
 * exposing the bound object, alias, flags and the action.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IEmapAction;

/**
 * 动作的拦截器。
 */
public interface IActionIntervention {

  public Object interveneExecute(DaoParam param, ActionWrapper<?> wrapper);

  public static interface ActionWrapper<T> {

    T getBinder();

    String getAlias();

    boolean isMultiple();

    boolean needStoreResult();

    <A> IEmapAction<A> getAction();

    <A> IEmapAction<A> getAction(Class<?> type);

  }

}
