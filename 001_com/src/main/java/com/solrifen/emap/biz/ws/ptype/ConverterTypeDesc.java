/*
 * Base for types whose outgoing and JSON conversions all go through the subclass's ValueConverter,
 * while each subclass still parses element text itself.
 */
package com.solrifen.emap.biz.ws.ptype;

import self.micromagic.util.converter.ValueConverter;

/**
 * 依赖于ValueConverter的类型.
 */
public abstract class ConverterTypeDesc extends PrimitiveTypeDesc {

   public abstract ValueConverter getConverter();

   public String convertTo(Object value) {
      Object r = this.getConverter().convert(value);
      // A null conversion result makes PrimitiveTypeDesc write the element as nil instead of
      // giving it text.
      return r == null ? null : r.toString();
   }

   public Object convertToJSON(Object value) {
      return this.getConverter().convert(value);
   }

   public Object parseFromJSON(Object value) {
      return this.getConverter().convert(value);
   }

}
