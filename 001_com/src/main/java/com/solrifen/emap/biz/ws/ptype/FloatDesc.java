/*
 * Describes the XML Schema float type, with a shared Float ValueConverter for outgoing and JSON
 * values and Java's Float parsing for element text.
 */
package com.solrifen.emap.biz.ws.ptype;

import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.ValueConverter;

/**
 * 浮点数类型.
 */
class FloatDesc extends ConverterTypeDesc {

   private static ValueConverter converter
         = ConverterFinder.findConverter(Float.class, false);

   public String getName() {
      return "float";
   }

   public <T> Class<T> getJavaType() {
      return (Class<T>) Float.class;
   }

   public ValueConverter getConverter() {
      return converter;
   }

   public Object parseFrom(String value) {
      // Accepts Java's Float syntax, such as "2.5e1", and throws NumberFormatException otherwise.
      return new Float(value);
   }

}
