/*
 * Describes the XML Schema byte type, with a shared Byte ValueConverter for outgoing and JSON
 * values and Byte.valueOf for element text.
 */
package com.solrifen.emap.biz.ws.ptype;

import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.ValueConverter;

class ByteDesc extends ConverterTypeDesc {

   private static ValueConverter converter
         = ConverterFinder.findConverter(Byte.class, false);

   public String getName() {
      return "byte";
   }

   public <T> Class<T> getJavaType() {
      return (Class<T>) Byte.class;
   }

   public ValueConverter getConverter() {
      return converter;
   }

   public Object parseFrom(String value) {
      // Throws NumberFormatException for text that is not a decimal number from -128 to 127.
      return Byte.valueOf(value);
   }

}
