/*
 * Holds one request's elapsed time, its formatted time text and its path, stamped with the current
 * datetime when it is constructed, and renders them as a single log line.
 */
package com.solrifen.emap.mvc;

import self.micromagic.util.FormatTool;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

class PathTimeUnit {

   private static final String SPACE_CHARS
         = "               ";
   private final double time;
   private final String currentTime;
   private final String timeStr;
   private final String path;
   private String strValue;

   public PathTimeUnit(double time, String timeStr, String path) {
      this.time = time;
      this.timeStr = timeStr;
      this.path = path;
      this.currentTime = FormatTool.getCurrentDatetimeString();
   }

   public double getTime() {
      return this.time;
   }

   public String getPath() {
      return this.path;
   }

   @Override
   public String toString() {
      String tmp = this.strValue;
      if (tmp == null) {
         StringAppender buf = StringTool.createStringAppender(32);
         buf.append(this.currentTime).append("   usedTime:").append(this.timeStr).append("               "
               .substring(this.timeStr.length())).append(this.path);
         tmp = buf.toString();
         this.strValue = tmp;
      }

      return tmp;
   }
}
