package com.solrifen.emap.biz.logger;

import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.List;
import java.util.Map;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.ref.ObjectRef;

/**
 * 日志操作工厂类.
 */
public interface ILoggerFactory {

  /**
   * Id of the logger factory bean. The string is used exactly as written, so any bean registered
   * for it must use the same spelling.
   */
  String LOGGER_FACTORY_BEAN_ID = "loggerFactoty";

  /**
   * 初始化环境信息的附加数据.
   * @param others 待处理的附加数据.
   */
  void initEnvOthers(AppData appData, Map<String, String> others);

  /**
   * 创建DAO的日志处理器.
   * @param invokeInfo  当前执行的DAO信息.
   * @param envData     环境的附加数据.
   * @param envInfo     环境信息.
   */
  ILoggerProcessor createDaoLogger(InvokeInfo invokeInfo,
          LoggerEnvData envData, EnvironmentInfo envInfo);

  /**
   * 创建WebService访问记录的处理器.
   * @param invokeInfo  当前访问的信息.
   * @param methodName  访问的方法名.
   * @param envData     环境的附加数据.
   * @param envInfo     环境信息.
   */
  ILoggerProcessor createWebServiceLogger(InvokeInfo invokeInfo, String methodName,
          LoggerEnvData envData, EnvironmentInfo envInfo);

  /**
   * 创建环境变更记录的处理器.
   * @param envInfo   当前环境.
   * @param rootTi    根时间节点.
   * @param error     捕获的异常.
   */
  ILoggerProcessor createEnvModifyLogger(EnvironmentInfo envInfo,
          TimeItem rootTi, Throwable error);

  /**
   * 创建错误信息记录的处理器.
   * @param app       当前环境所属的app.
   * @param text      错误的信息.
   * @param position  发生的位置.
   * @param data      待记录的数据.
   * @param error     捕获的异常.
   * @param envInfo   当前环境.
   */
  ILoggerProcessor createErrorInfoLogger(IEmapApp app,
          String text, String position, Object data,
          Throwable error, EnvironmentInfo envInfo);

  /**
   * 创建子日志记录的处理器.
   * @param subName   子日志的名称.
   * @param subType   子日志的类型.
   * @param data      待记录的数据.
   * @param ref       可以传出参数.
   * @param envInfo   当前环境.
   */
  ILoggerProcessor createBeginSubLogger(String subName, String subType, Object data,
          ObjectRef ref, EnvironmentInfo envInfo);

  /**
   * 创建子日志结束记录的处理器.
   * @param envData 环境的附加数据.
   * @param ref 子日志的对象,由beginSublogger记录传入的值.
   * @param error     捕获的异常.
   * @param envInfo   当前环境.
   */
  ILoggerProcessor createEndSubLogger(LoggerEnvData envData, ObjectRef ref,
          Throwable error, EnvironmentInfo envInfo);

  /**
   * 记录一般的日志信息.
   * @param app       当前环境所属的app.
   * @param text      日志的信息.
   * @param data      待记录的数据.
   */
  void processInfoLogger(IEmapApp app, String text, Object data);

  /**
   * 根据暂存的日志参数列表创建处理器.
   * @param params  暂存的日志参数.
   */
  ILoggerProcessor createListProcessor(List<Object[]> params);

  /**
   * 创建新的流水号.
   */
  String createLogSeriesId(AppData appData);

  /**
   * 获取DAO工厂.
   */
  EternaFactory getEternaFactory();

  /**
   * 销毁当前的实例.
   * @return  销毁时需要执行的日志处理器.
   */
  ILoggerProcessor destroy();

}
