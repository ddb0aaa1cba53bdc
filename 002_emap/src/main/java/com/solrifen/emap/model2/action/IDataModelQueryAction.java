package com.solrifen.emap.model2.action;

import com.solrifen.emap.model2.IQueryAction;
import com.solrifen.emap.model2.QueryResult;
import com.solrifen.emap.model2.container.AbstractModelContainer;

import java.util.List;

/**
 * 由数据模型生成的动作的接口。
 */
public interface IDataModelQueryAction<T> extends IQueryAction<T> {

  /**
   * 查询数据。
   *
   * @param extName         相关的扩展名
   * @param execParamValues 参数值
   */
  QueryResult<T> executeQuery(String extName, List<?> execParamValues);

  /**
   * 获得指定条件下的结果总数。
   *
   * @param extName         相关的扩展名
   * @param execParamValues 参数值
   */
  long totalCount(String extName, List<?> execParamValues);

  /**
   * 获取生成该方法的容器。
   *
   * @return 生成该方法的容器
   */
  AbstractModelContainer getContainer();

}
