package com.solrifen.emap.model2.action;

import com.solrifen.emap.model2.IUpdateAction;
import com.solrifen.emap.model2.container.AbstractModelContainer;

import java.util.List;
import java.util.Map;

/**
 * 由数据模型生成的动作的接口。
 */
public interface IDataModelUpdateAction extends IUpdateAction {

  /**
   * 更新数据。
   *
   * @param keyMap          主要数据项的取值
   * @param extName         相关的扩展名
   * @param execParamValues 参数值
   * @return 影响数据库的记录数
   */
  int executeUpdate(Map<String, ?> keyMap, String extName, List<?> execParamValues);

  /**
   * 获取该操作的类型。
   *
   * @return 该方法的操作类型
   */
  ActionType getType();

  /**
   * 获取生成该方法的容器。
   *
   * @return 生成该方法的容器
   */
  AbstractModelContainer getContainer();

}
