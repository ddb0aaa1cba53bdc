/*
 * Gives this package static access to the LOG_TYPE field inherited from BaseDao, for reading and
 * replacing it.
 */
package com.solrifen.emap.dao;

import self.micromagic.eterna.dao.impl.BaseDao;

abstract class BaseDaoAdapter extends BaseDao {
   /**
    * 获取全局的日志类型.
    */
   static int getGlobalLogType() {
      return LOG_TYPE;
   }
   /**
    * 设置全局的日志类型.
    */
   static void setGlobalLogType(int logType) {
      LOG_TYPE = logType;
   }

}
