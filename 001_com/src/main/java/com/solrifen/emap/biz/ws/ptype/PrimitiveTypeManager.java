/*
 * Keeps one shared description per primitive schema type and hands it out by the name that its
 * getName returns. The map is filled once in the static initializer and only read afterwards.
 */
package com.solrifen.emap.biz.ws.ptype;

import java.util.HashMap;
import java.util.Map;

public class PrimitiveTypeManager {

   private PrimitiveTypeManager() {}

   private static Map<String, PrimitiveTypeDesc> typeCache
         = new HashMap<String, PrimitiveTypeDesc>();

   public static PrimitiveTypeDesc getType(String name) {
      PrimitiveTypeDesc r = typeCache.get(name);
      if (r == null) {
         // An unknown name throws instead of returning null, so callers need no null check.
         throw new IllegalArgumentException("Not found primitive type [" + name
               + "].");
      }
      return r;
   }

   static {
      // Each key comes from getName, so two descriptions reporting the same name would leave only
      // the later one registered.
      PrimitiveTypeDesc tmp = new StringDesc();
      typeCache.put(tmp.getName(), tmp);

      tmp = new BooleanDesc();
      typeCache.put(tmp.getName(), tmp);

      tmp = new FloatDesc();
      typeCache.put(tmp.getName(), tmp);

      tmp = new DoubleDesc();
      typeCache.put(tmp.getName(), tmp);

      tmp = new DatetimeDesc();
      typeCache.put(tmp.getName(), tmp);

      tmp = new DateDesc();
      typeCache.put(tmp.getName(), tmp);

      tmp = new HexBinaryDesc();
      typeCache.put(tmp.getName(), tmp);

      tmp = new Base64BinaryDesc();
      typeCache.put(tmp.getName(), tmp);

      tmp = new LongDesc();
      typeCache.put(tmp.getName(), tmp);

      tmp = new IntegerDesc();
      typeCache.put(tmp.getName(), tmp);

      tmp = new ShortDesc();
      typeCache.put(tmp.getName(), tmp);

      tmp = new ByteDesc();
      typeCache.put(tmp.getName(), tmp);
   }

}
