package com.solrifen.emap.base.platform;

import com.solrifen.emap.model2.IEmapAction;

/**
 * Action调用代理接口.
 *
 */
public interface IActionProxy<T> {

    /**
     *  Action代理方法.
     *
     * @param action Action对象
     * @param args  参数列表
     * @return  action执行的结果
     */
    public T execute(IEmapAction<?> action, Object... args);

}
