/*
 * Narrows dateTime to dates only by supplying a yyyy-MM-dd format, which the parent constructor
 * picks up.
 */
package com.solrifen.emap.biz.ws.ptype;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * 日期类型.
 */
class DateDesc extends DatetimeDesc {

   protected DateFormat createFormat() {
      return new SimpleDateFormat("yyyy-MM-dd");
   }

   public String getName() {
      return "date";
   }
}
