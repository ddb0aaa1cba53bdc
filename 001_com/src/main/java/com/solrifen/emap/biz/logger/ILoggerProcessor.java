package com.solrifen.emap.biz.logger;

import com.solrifen.emap.dao.DaoService;

/**
 * 日志的处理器.
 */
public interface ILoggerProcessor {

  /**
   * 执行日志的处理.
   */
  void process(DaoService daoService) throws Exception;

  /**
   * 获取日志的信息.
   */
  String getLoggerMsg();

}
