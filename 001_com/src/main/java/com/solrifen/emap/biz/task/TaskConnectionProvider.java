/*
 * Supplies Quartz with JDBC connections from the application's default data source and adapts a
 * Quartz property set to the database behind it. getConnection looks up the data source once,
 * keeps it in a static field, and returns connections with read-only switched off. getDataBaseType
 * opens one such connection to read the product name and keeps the answer. changeConfigByDataBase
 * uses that name to pick the Oracle or PostgreSQL delegate and, for PostgreSQL, a row-lock
 * handler.
 */
package com.solrifen.emap.biz.task;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.dao.DaoService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.quartz.utils.ConnectionProvider;
import org.slf4j.Logger;

import self.micromagic.dbvm.DataBaseLocker;
import self.micromagic.util.annotation.Config;

/**
 * Emap的ConnectionProvider实现类，为Quartz提供数据库连接。
 */
public class TaskConnectionProvider
        implements ConnectionProvider {

   private static final Logger LOG = EmapTool.getLog();
   public static final String ORACLE_DELEGATE = "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
   public static final String POSTGRES_DELEGATE = "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate";
   public static final String POSTGRES_LOCK_HANDLER = "com.solrifen.emap.biz.task.PostgresRowLockSemaphore";
   public static final String DELEGATE_CLASS_FLAG = "org.quartz.jobStore.driverDelegateClass";
   @Config(name = "emap.task.useOracleDelegate",
         description = "定时任务使用oracle数据库时是否需要使用oracle的代理")
   private static boolean useOracleDelegate;

   static {
      EmapTool.bindConfig();
   }

   private static String dbType;
   private static DataSource dataSource;

   @Override
   public Connection getConnection() throws SQLException {
      // Reads the static field once into a local, so a concurrent first lookup can only replace it
      // with the same default data source.
      DataSource tmp = dataSource;
      if (tmp == null) {
         String dsId = DaoService.getDefaultDataSourceId();
         tmp = DaoService.getDataSource(dsId);
         dataSource = tmp;
      }
      Connection result = tmp.getConnection();
      //默认连接不设置只读模式
      if (result.isReadOnly()) {
         result.setReadOnly(false);
      }
      return result;
   }

   @Override
   public void shutdown() {
   }

   @Override
   public void initialize() {
   }

   public static void changeConfigByDataBase(Properties props) {
      String type = getDataBaseType();
      // Oracle changes the delegate only when useOracleDelegate is set. Any other type, including
      // the empty string from a failed lookup, leaves props as loaded.
      if ("Oracle".equals(type)) {
         if (useOracleDelegate) {
            props.setProperty(DELEGATE_CLASS_FLAG, ORACLE_DELEGATE);
         }
      } else if ("PostgreSQL".equals(type)) {
         props.setProperty(DELEGATE_CLASS_FLAG,
               POSTGRES_DELEGATE);
         props.setProperty(
               "org.quartz.jobStore.lockHandler.class",
               POSTGRES_LOCK_HANDLER);
      }
   }

   /**
    * 获得当前定时任务框架所操作的数据库的类型.
    * 取自DataBaseLocker.getDataBaseProductName()
    *
    * @return 若获取数据库类型失败，则返回空串
    */
   public static String getDataBaseType() {
      String tmp = dbType;
      if (tmp == null) {
         // An empty string from a failed lookup is not null, so it is also kept and the lookup is
         // never retried.
         dbType = tmp = getDataBaseType0();
      }
      return tmp;
   }

   /**
    * 初始化定时任务框架所操作的数据库的类型.
    */
   private static String getDataBaseType0() {
      // A throwaway instance is enough because the data source is static, and this first call also
      // fills it for later Quartz calls.
      TaskConnectionProvider tmp = new TaskConnectionProvider();
      Connection conn = null;
      try {
         conn = tmp.getConnection();
         return DataBaseLocker.getDataBaseProductName(conn);
      } catch (Exception ex) {
         LOG.debug("ignore", ex);
         return "";
     } finally {
        try {
           if (conn != null) {
              conn.close();
           }
        } catch (Exception ex) {
           LOG.debug("ignore", ex);
        }
     }
  }

}
