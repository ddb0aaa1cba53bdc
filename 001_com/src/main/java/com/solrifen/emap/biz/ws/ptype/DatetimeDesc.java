/*
 * Describes the XML Schema dateTime type over java.util.Date. Element text is formatted and parsed
 * with the per-instance format from createFormat, used per thread through FormatTool. Other value
 * types are first turned into dates by one static converter, and JSON carries epoch milliseconds.
 */
package com.solrifen.emap.biz.ws.ptype;

import com.solrifen.emap.base.core.ExceptionWrapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import self.micromagic.util.FormatTool;
import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.UtilDateConverter;
import self.micromagic.util.converter.ValueConverter;

/**
 * 日期时间类型.
 */
public class DatetimeDesc extends PrimitiveTypeDesc {

   private static final DateFormat WS_FORMAT = new WsDateFormat();

   private static ValueConverter converter
         = ConverterFinder.findConverter(Date.class, true);

   static {
      if (converter instanceof UtilDateConverter) {
         ((UtilDateConverter) converter).setDateFormat(WS_FORMAT);
      }
   }

   /**
    * 日期格式.
    */
   private final DateFormat format;

   /**
    * createFormat is called from this constructor, so an override must not rely on its own
    * subclass fields, which are not yet set.
    */
   public DatetimeDesc() {
      this.format = this.createFormat();
   }

   public <T> Class<T> getJavaType() {
      return (Class<T>) Date.class;
   }

   protected DateFormat createFormat() {
      return WS_FORMAT;
   }

   public String getName() {
      return "dateTime";
   }

   public String convertTo(Object value) {
      if (value instanceof Date) {
      return FormatTool.getThreadFormat(format).format((Date) value);
      }
      // Non-Date values go through the converter first; a null result leaves the element nil.
      Object r = converter.convert(value);
      return r == null ? null : FormatTool.getThreadFormat(format).format((Date) r);
   }

   public Object parseFrom(String value) {
      try {
         // A ParseException is rethrown wrapped in ExceptionWrapper.
         return FormatTool.getThreadFormat(format).parse(value);
      } catch (ParseException ex) {
         throw new ExceptionWrapper(ex);
      }
   }

   public Object convertToJSON(Object value) {
      Date d = value instanceof Date ? (Date) value
            : (Date) converter.convert(value);
      // JSON gets the date as milliseconds since the epoch rather than formatted text.
      return d == null ? null : new Long(d.getTime());
   }

   public Object parseFromJSON(Object value) {
      return converter.convert(value);
   }

}
