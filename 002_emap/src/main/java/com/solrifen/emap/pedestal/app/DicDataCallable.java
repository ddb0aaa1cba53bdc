/*
 * Wraps one dictionary load as a Callable so it can be run on another thread or an executor.
 * call() runs the query action with the stored DaoParam and passes the QueryResult to the
 * container's makeDictionaryData, which builds the String-keyed CodeEntity map returned.
 */
package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.biz.dictionary.CodeEntity;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.QueryResult;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 加载字典数据的工作单元
 */
class DicDataCallable implements Callable<Map<String, CodeEntity>> {

  private final IEmapAction<QueryResult<Map<String, Object>>> emapAction;
  private final DaoParam param;
  private final DictionaryContainer container;

  public DicDataCallable(IEmapAction<QueryResult<Map<String, Object>>> emapAction, DaoParam param,
      DictionaryContainer container) {
    this.emapAction = emapAction;
    this.param = param;
    this.container = container;
  }

  @Override
  public Map<String, CodeEntity> call() {
    return container.makeDictionaryData(this.emapAction.execute(param));
  }

}
