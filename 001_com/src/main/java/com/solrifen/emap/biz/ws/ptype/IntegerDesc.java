/*
 * Describes the XML Schema int type, with a shared Integer ValueConverter for outgoing and JSON
 * values and Integer.valueOf for element text.
 */
package com.solrifen.emap.biz.ws.ptype;

import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.ValueConverter;

/**
 * 整数类型.
 */
public class IntegerDesc extends ConverterTypeDesc {

   private static ValueConverter converter
         = ConverterFinder.findConverter(Integer.class, false);

   public String getName() {
      return "int";
   }

   public <T> Class<T> getJavaType() {
      return (Class<T>) Integer.class;
   }

   public ValueConverter getConverter() {
      return converter;
   }

   public Object parseFrom(String value) {
      // Throws NumberFormatException for non-numeric text or text outside the 32-bit int range.
      return Integer.valueOf(value);
   }

}
