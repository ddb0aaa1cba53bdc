/*
 * Tracks how long one init object has run and logs escalating alarms: a warning once it passes
 * WARN_TIME, then errors at growing multiples of ERROR_TIME.
 */
package com.solrifen.emap.base.core;

import org.slf4j.Logger;

/**
 * 耗时检测项.
 *
 */
class TimeCheckItem {

   public void doCheck(String id, long now) {
      // After n alarms the next fires past ERROR_TIME * (n + 1): first the warning past 20 s, then
      // errors past 100 s, 150 s and so on.
      if (alarmCount > 0) {
         if (now - beginTime > ERROR_TIME * (alarmCount + 1)) {
            this.doAlarm(id, now);
         }
      } else if (now - beginTime > WARN_TIME) {
         this.doAlarm(id, now);
      }
   }

   private void doAlarm(String id, long now) {
      long second = (now - beginTime) / 1000;
      String msg = "{-LONG_TIME-} The init obj [" + id + "] has executed "
            + second + " second.";
      if (alarmCount > 0) {
         LOG.error(msg);
      } else {
         LOG.warn(msg);
      }
      alarmCount++;
   }

   private final long beginTime;
   private int alarmCount;

   TimeCheckItem() {
      this.beginTime = System.currentTimeMillis();
   }

   private static final Logger LOG = EmapTool.createSlf4jLogger();

   private static final long WARN_TIME = 20000;
   private static final long ERROR_TIME = 50000;

}
