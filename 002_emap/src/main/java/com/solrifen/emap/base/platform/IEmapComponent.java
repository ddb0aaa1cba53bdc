package com.solrifen.emap.base.platform;

/**
 * 组件总接口.
 *
 */
public interface IEmapComponent {

    /**
     * 提供组件的初始化支持方法.
     */
    void init();

    /**
     * 提供组件的销毁支持方法, 需要把使用到的线程等释放.
     */
    void destroy();
}
