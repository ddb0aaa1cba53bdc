/*
 * Describes the XML Schema long type, with a shared Long ValueConverter for outgoing and JSON
 * values and Long.valueOf for element text.
 */
package com.solrifen.emap.biz.ws.ptype;

import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.ValueConverter;

/**
 * 长整数类型.
 */
public class LongDesc extends ConverterTypeDesc {

   private static ValueConverter converter
         = ConverterFinder.findConverter(Long.class, false);

   public String getName() {
      return "long";
   }

   public <T> Class<T> getJavaType() {
      return (Class<T>) Long.class;
   }

   public ValueConverter getConverter() {
      return converter;
   }

   public Object parseFrom(String value) {
      // Throws NumberFormatException for non-numeric text or text outside the 64-bit long range.
      return Long.valueOf(value);
   }

}
