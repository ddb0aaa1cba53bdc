/*
 * Maps the XML Schema base64Binary type to byte arrays. Outgoing values, given as a byte array or
 * an InputStream, are encoded into Base64 text by one shared coder. Incoming text is decoded back
 * into a byte array, and the JSON methods use the same text form.
 */
package com.solrifen.emap.biz.ws.ptype;

import com.solrifen.emap.base.core.ExceptionWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import self.micromagic.coder.Base64;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;

/**
 * Base64格式的二进制类型.
 */
public class Base64BinaryDesc extends PrimitiveTypeDesc {

   private static Base64 base64 = new Base64();

   public String getName() {
      return "base64Binary";
   }

   public <T> Class<T> getJavaType() {
      return (Class<T>) byte[].class;
   }

   public String convertTo(Object value) {
      if (value instanceof byte[]) {
         return base64.byteArrayToBase64((byte[]) value);
      } else if (value instanceof InputStream) {
         InputStream in = (InputStream) value;
         try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
            // The whole stream is buffered in memory before encoding, and it is closed after a
            // successful copy, so the caller must not read it again.
            Utility.copyStream(in, bout);
            in.close();
            return base64.byteArrayToBase64(bout.toByteArray());
         } catch (IOException ex) {
            throw new ExceptionWrapper(ex);
         }
      } else {
         // Only byte[] and InputStream values are accepted; any other type is rejected here.
         throw new EternaException("Error base64 binary object ["
               + value.getClass() + "].");
      }
   }

   public Object parseFrom(String value) {
      return base64.base64ToByteArray(value);
   }

   public Object convertToJSON(Object value) {
      return this.convertTo(value);
   }

   public Object parseFromJSON(Object value) {
      // An empty value yields null before the cast to String, so a non-empty value that is not a
      // String fails the cast.
      return StringTool.isEmpty(value) ? null
            : this.parseFrom((String) value);
   }

}
