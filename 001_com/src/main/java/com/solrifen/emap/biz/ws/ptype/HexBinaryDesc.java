/*
 * Maps the XML Schema hexBinary type to byte arrays. It keeps the inherited JSON methods, which
 * call this class's overridden text methods. On output each byte becomes two uppercase hex digits,
 * and on input pairs of hex digits of either case are read back into bytes.
 */
package com.solrifen.emap.biz.ws.ptype;

import com.solrifen.emap.base.core.ExceptionWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

/**
 * Hex格式的二进制类型.
 */
public class HexBinaryDesc extends Base64BinaryDesc {

   public String getName() {
      return "hexBinary";
   }

   /**
    * Lookup table that turns a 4-bit value from 0 to 15 into its uppercase digit.
    */
   private static final char[] HEX_INDEX = {'0', '1', '2', '3', '4', '5', '6', '7',
         '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

   public String convertTo(Object value) {
      if (value instanceof byte[]) {
         byte[] buf = (byte[]) value;
         // Exactly two characters per byte, so the buffer is sized once.
         StringAppender tmp = StringTool.createStringAppender(buf.length * 2);
         this.buf2Str(buf, buf.length, tmp);
         return tmp.toString();
      } else if (value instanceof InputStream) {
         InputStream in = (InputStream) value;
         StringAppender tmp = StringTool.createStringAppender(512);
         try {
            byte[] buf = new byte[512];
            // The stream is read in 512-byte chunks until read returns -1. Only the count actually
            // read is encoded from each chunk, and the stream is closed on success.
            int count = in.read(buf);
            while (count >= 0) {
               this.buf2Str(buf, count, tmp);
               count = in.read(buf);
            }
            in.close();
            return tmp.toString();
         } catch (IOException ex) {
            throw new ExceptionWrapper(ex);
         }
      } else {
         throw new EternaException("Error hex binary object ["
               + value.getClass() + "].");
      }
   }

   public Object parseFrom(String value) {
      ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
      int count = value.length();
      // Digits are taken in pairs, high nibble first. For example, "1F" gives (1 << 4) | 15 = 31.
      for (int i = 0; i < count; i = i + 2) {
         int height = this.getCharValue(value.charAt(i)) << 4;
         bout.write(height | this.getCharValue(value.charAt(i + 1)));
      }
      return bout.toByteArray();
   }

   private void buf2Str(byte[] buf, int count, StringAppender out) {
      for (int i = 0; i < count; i++) {
         byte b = buf[i];
         // Masking after the shift drops sign extension: byte -1 shifts to -1, masks to 15, and
         // prints as "FF".
         out.append(HEX_INDEX[(b >> 4) & 15]);
         out.append(HEX_INDEX[b & 15]);
      }
   }

   /**
    * Any character outside 0-9, A-F and a-f, such as a space, raises EternaException.
    */
   private int getCharValue(char c) {
      if (c >= '0' && c <= '9') {
         return c - '0';
      }
      if (c >= 'A' && c <= 'F') {
         return c - 'A' + 10;
      }
      if (c >= 'a' && c <= 'f') {
         return c - 'a' + 10;
      }
      throw new EternaException("Error hex char [" + c + "].");
   }

}
