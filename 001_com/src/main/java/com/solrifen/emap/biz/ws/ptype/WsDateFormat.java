/*
 * Converts dates to and from the text form used in web service messages. Formatting renders the
 * instant in GMT as yyyy-MM-dd'T'HH:mm:ss.SSS and always appends +00:00. Parsing first reads the
 * date part in the default time zone. When a 'T' follows, parseElse walks the time fields one by
 * one, with parseNum reading each number and parseZone reading a trailing offset, and adds each to
 * the date's milliseconds. clone gives each copy its own pair of inner formats.
 */
package com.solrifen.emap.biz.ws.ptype;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import self.micromagic.util.ref.IntegerRef;

/**
 * WebService 中使用的日期格式解析与格式化类.
 */
public class WsDateFormat extends DateFormat implements Cloneable {
   private static final long serialVersionUID = 1L;

   /**
    * Field codes for parseElse; FIELD_END stops its loop, and a ':' after FIELD_SECOND also ends
    * parsing.
    */
   private static final int FIELD_HOUR = 0;
   private static final int FIELD_MINUTE = 1;
   private static final int FIELD_SECOND = 3;
   private static final int FIELD_MILLIS = 4;
   private static final int FIELD_ZONE = 5;
   private static final int FIELD_END = 6;
   private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
   /**
    * Captured once when the class loads; its offset is added only when a zone is given, undoing
    * the local-time reading of the date part.
    */
   private static final TimeZone LOCAL = TimeZone.getDefault();

   private DateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
   private DateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

   public WsDateFormat() {
      this.outFormat.setTimeZone(GMT);
      this.setNumberFormat(NumberFormat.getInstance());
      // DateFormat's own clone copies the calendar and number format, so both are set here to keep
      // super.clone in clone working.
      this.setCalendar(Calendar.getInstance());
   }

   @Override
   public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
      this.outFormat.format(date, toAppendTo, fieldPosition);
      toAppendTo.append("+00:00");
      return toAppendTo;
   }

   @Override
   public Date parse(String source, ParsePosition pos) {
      int oldIndex = pos.getIndex();
      Date date = this.inFormat.parse(source, pos);
      int index = pos.getIndex();
      // An unchanged index means the date part failed and date is null, so the time part is only
      // read after a successful date.
      if (oldIndex != index) {
         int len = source.length();
         if (len > index && 'T' == source.charAt(index)) {
            Calendar calendar = Calendar.getInstance(GMT);
            calendar.setTimeInMillis(date.getTime());
            pos.setIndex(this.parseElse(calendar, source, index, len));
            date.setTime(calendar.getTimeInMillis());
         }
      }
      return date;
   }

   /**
    * Starts from the millis of the parsed date and adds each field's value, returning the index
    * just past the consumed text, which parse stores in pos. Trace for 2020-01-02T10:00:00+08:00
    * on a UTC+8 host: local midnight is 16:00Z the day before, +10h gives 02:00Z, and the zone
    * adds -28800s plus the 28800s local offset, leaving 02:00Z.
    */
   private int parseElse(Calendar calendar, String source, int begin, int len) {
      long time = calendar.getTimeInMillis();
      IntegerRef index = new IntegerRef(begin + 1);
      IntegerRef field = new IntegerRef(FIELD_HOUR);
      int result = parseNum(source, len, index, field);
      while (field.value != FIELD_END) {
         char next = index.value < len ? source.charAt(index.value) : '\0';
         // 计算毫秒数
         if (field.value < FIELD_MILLIS) {
            time += field.value == FIELD_HOUR ? result * 1000 * 3600 :
                  (field.value == FIELD_MINUTE ? result * 1000 * 60 : result * 1000);
            // A ':' moves to the next field, '.' leads to milliseconds, and a sign or Z leads to
            // the zone; anything else ends the loop.
            if (next == ':') {
               field.value = field.value == FIELD_SECOND ? FIELD_END : field.value + 1;
            } else {
               field.value = (next == '.' ? FIELD_MILLIS : (isZoneField(next) ? FIELD_ZONE : FIELD_END));
            }
         } else if (field.value == FIELD_MILLIS) {
            // The fraction's digit count is found by scanning back from index, so .5 gives
            // 5*1000/10 = 500 ms and .123 gives 123 ms.
            int digits = 0;
            while (isNumber(source.charAt(index.value - digits - 1))) {
               digits++;
            }
            time += (long) (result * 1000.0 / Math.pow(10, digits));
            field.value = (isZoneField(next) ? FIELD_ZONE : FIELD_END);
         } else if (field.value == FIELD_ZONE) {
            // The local offset shifts the local-midnight base to UTC; 'Z' contributes 0 seconds,
            // so the time is read as UTC, while without a zone the time stays local.
            time += result * 1000L + LOCAL.getOffset(calendar.getTimeInMillis());
            field.value = FIELD_END;
         }
         // 下一个域
         if (field.value != FIELD_END) {
            boolean numField = field.value != FIELD_ZONE;
            int tmp = numField ? index.value++ : index.value;
            result = parseNum(source, len, index, field);
            // When no digits follow, the skipped separator is given back so the returned index
            // points at it.
            if (tmp == index.value && numField) {
               // 结束域分析
               index.value--;
            }
         }
      }
      calendar.setTimeInMillis(time);
      return index.value;
   }

   /**
    * Reads a run of decimal digits, or the zone via parseZone; consuming nothing sets field to
    * FIELD_END, which stops parseElse.
    */
   private int parseNum(String source, int len, IntegerRef index, IntegerRef field) {
      int result = 0;
      int oldIndex = index.value;
      if (field.value != FIELD_ZONE) {
         while (index.value < len) {
            char c = source.charAt(index.value);
            if (!isNumber(c)) {
               break;
            }
            index.value++;
            result = result * 10 + (c - '0');
         }
      } else {
         result = parseZone(source, len, index);
      }
      if (oldIndex == index.value) {
         field.value = FIELD_END;
      }
      return result;
   }

   /**
    * Accepts only [+-]HH:MM not followed by a digit, or Z/z; anything else consumes nothing. A '+'
    * offset is returned negative, e.g. +08:00 gives -28800 seconds, so adding it moves the time
    * toward UTC.
    */
   private int parseZone(String source, int len, IntegerRef index) {
      int result = 0;
      char first = index.value < len ? source.charAt(index.value) : '\0';
      // [+-]Xx:Yy
      if ((first == '+' || first == '-') && index.value + 5 < len) {
         char c1 = source.charAt(index.value + 1);
         char c2 = source.charAt(index.value + 2);
         char c3 = source.charAt(index.value + 3);
         char c4 = source.charAt(index.value + 4);
         char c5 = source.charAt(index.value + 5);
         char next = (index.value + 6 < len ? source.charAt(index.value + 6) : '\0');
         if (isAllNumber(c1, c2, c4, c5) && c3 == ':' && !isNumber(next)) {
            int hours = (c1 - '0') * 10 + (c2 - '0');
            int mins = (c4 - '0') * 10 + (c5 - '0');
            result = (hours * 60 + mins) * 60;
            if (first == '+') {
               result = -result;
            }
            index.value += 6;
         }
      } else if (first == 'Z' || first == 'z') {
         index.value++;
      }
      return result;
   }

   private static boolean isAllNumber(char... chars) {
      for (char c : chars) {
         if (c < '0' || c > '9') {
            return false;
         }
      }
      return true;
   }

   private static boolean isNumber(char c) {
      return c >= '0' && c <= '9';
   }

   private static boolean isZoneField(char c) {
      return (c == '+' || c == '-' || c == 'Z' || c == 'z');
   }

   @Override
   public Object clone() {
      // super.clone shares the two mutable inner formats, so each copy gets its own.
      WsDateFormat other = (WsDateFormat) super.clone();
      other.inFormat = (DateFormat) this.inFormat.clone();
      other.outFormat = (DateFormat) this.outFormat.clone();
      return other;
   }

}
