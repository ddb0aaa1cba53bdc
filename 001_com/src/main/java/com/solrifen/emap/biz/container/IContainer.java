package com.solrifen.emap.biz.container;

import com.solrifen.emap.pedestal.app.IEmapApp;

import self.micromagic.eterna.digester2.ConfigResource;

/**
 * 缓存对象的容器.
 * 容器中的对象可以被ContainerManager清除, 清除后再次获取时会重新生成.
 *
 * @param <T> 容器中缓存的对象类型
 */
public interface IContainer<T> {

  /**
   * 获取容器中的对象, 如果没有缓存则先生成再返回.
   */
  T get();

  /**
   * 获取容器所属的应用.
   */
  IEmapApp getApp();

  /**
   * 获取容器所属的应用名称.
   */
  String getAppName();

  /**
   * 获取生成容器中对象所使用的配置资源.
   */
  ConfigResource getConfigResource();

  /**
   * 判断容器是否已超时(可以被清除), 以传入的时间为当前时间.
   */
  boolean isTimeout(long now);

  /**
   * 清除容器中缓存的对象.
   */
  void clear();

}
