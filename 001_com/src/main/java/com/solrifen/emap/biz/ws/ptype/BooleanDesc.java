/*
 * Describes the XML Schema boolean type, with a shared Boolean ValueConverter for outgoing and
 * JSON values.
 */
package com.solrifen.emap.biz.ws.ptype;

import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.ValueConverter;

/**
 * 布尔类型.
 */
public class BooleanDesc extends ConverterTypeDesc {

   private static ValueConverter converter
         = ConverterFinder.findConverter(Boolean.class, false);

   public String getName() {
      return "boolean";
   }

   public <T> Class<T> getJavaType() {
      return (Class<T>) Boolean.class;
   }

   public ValueConverter getConverter() {
      return converter;
   }

   public Object parseFrom(String value) {
      // Only the text "true", in any letter case, gives TRUE; anything else, including "1", gives
      // FALSE.
      return "true".equalsIgnoreCase(value) ? Boolean.TRUE : Boolean.FALSE;
   }

}
