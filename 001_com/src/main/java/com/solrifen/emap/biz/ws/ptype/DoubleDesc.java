/*
 * Describes the XML Schema double type, with a shared Double ValueConverter for outgoing and JSON
 * values and Java's Double parsing for element text.
 */
package com.solrifen.emap.biz.ws.ptype;

import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.ValueConverter;

/**
 * 双精度浮点数类型.
 */
public class DoubleDesc extends ConverterTypeDesc {

   private static ValueConverter converter
         = ConverterFinder.findConverter(Double.class, false);

   public String getName() {
      return "double";
   }

   public <T> Class<T> getJavaType() {
      return (Class<T>) Double.class;
   }

   public ValueConverter getConverter() {
      return converter;
   }

   public Object parseFrom(String value) {
      // Accepts Java's Double syntax, such as "1.5e3", and throws NumberFormatException otherwise.
      return new Double(value);
   }

}
