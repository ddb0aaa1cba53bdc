package com.solrifen.emap.model2.action;

import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.container.ActionContainer;

/**
 * 结合动作容器实际创建动作对象的接口
 */
public interface IActionCreater {

    <T> IEmapAction<T> create(ActionContainer container, Class<?> type);

}
