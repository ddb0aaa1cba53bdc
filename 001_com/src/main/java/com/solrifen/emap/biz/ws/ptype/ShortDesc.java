/*
 * Describes the XML Schema short type, with a shared Short ValueConverter for outgoing and JSON
 * values and Short.valueOf for element text.
 */
package com.solrifen.emap.biz.ws.ptype;

import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.ValueConverter;

class ShortDesc extends ConverterTypeDesc {

   private static ValueConverter converter
         = ConverterFinder.findConverter(Short.class, false);

   public String getName() {
      return "short";
   }

   public <T> Class<T> getJavaType() {
      return (Class<T>) Short.class;
   }

   public ValueConverter getConverter() {
      return converter;
   }

   public Object parseFrom(String value) {
      // Throws NumberFormatException for text that is not a decimal number from -32768 to 32767.
      return Short.valueOf(value);
   }
}
