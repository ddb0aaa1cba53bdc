/*
 * Throttles dictionary clearing on DAO execution. Before a DAO runs, doClear is called at most
 * once per 583 ms window, and beforeExecute returns true on both paths, so the DAO always
 * proceeds.
 */
package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.base.platform.IDaoListener;

import java.sql.Connection;

import self.micromagic.eterna.dao.Dao;

abstract class AbstractDictionaryClear implements IDaoListener {

   // 任务清除的时间间隔(毫秒)
   private static final long CLEAR_TIME_GAP = 583;

   private long nextClearTime;

   @Override
   public boolean beforeExecute(Dao dao, Connection conn) {
      long tmp = System.currentTimeMillis();
      if (tmp < this.nextClearTime) {
         return true;
      }
      // For example, a call at 1000 ms sets the next time to 1583 and passes 1583 to doClear; a
      // later call at 1200 ms skips clearing.
      this.nextClearTime = tmp += CLEAR_TIME_GAP;
      if (this.nextClearTime != tmp) {
         while (Math.abs(this.nextClearTime - tmp) > CLEAR_TIME_GAP) {
            this.nextClearTime = tmp;
         }
      }
      this.doClear(tmp);
      return true;
   }

   protected abstract void doClear(long nextTime);

}
