/*
 * Describes the XML Schema string type and writes text so the element stays well-formed. Text made
 * only of a fixed ASCII whitelist is set directly. Otherwise the leading whitelisted part is plain
 * text and the rest goes into CDATA sections. Control characters other than CR, LF and tab are
 * dropped or replaced, and any "]]>" is split across two sections.
 */
package com.solrifen.emap.biz.ws.ptype;

import com.solrifen.emap.base.core.EmapTool;

import java.util.BitSet;

import org.dom4j.Element;

import self.micromagic.util.StringTool;
import self.micromagic.util.annotation.Config;

/**
 * 字符串类型.
 */
public class StringDesc extends PrimitiveTypeDesc {

   /**
    * The sequence that would close a CDATA section early; isEndCDATA compares against its
    * characters from last to first.
    */
   public static final String CDATA_END = "]]>";
   public static final char[] CDATA_END_ARR = CDATA_END.toCharArray();

   @Config(name = "emap.ws.invalidReplace",
   description = "非法字符需要替换成的字符串")
   static void setInvalidReplace(String str) {
      if (StringTool.isEmpty(str)) {
         invalidReplace = null;
      } else {
         // A replacement that itself contains non-whitelisted characters is swapped for "?", so
         // replacement text never needs escaping.
         invalidReplace = getNeedChangeCharPos(str, str.length()) == -1 ? str : "?";
      }
   }

   private static String invalidReplace;

   public static String getInvalidReplace() {
      return invalidReplace;
   }

   /**
    * Characters from this code up are never in the whitelist, so all non-ASCII text, such as
    * Chinese, ends up in CDATA.
    */
   private static final int MAX_CHAR_CODE = 128;
   private static BitSet validChars = new BitSet(MAX_CHAR_CODE);

   static {
      validChars.set('\r');
      validChars.set('\n');
      validChars.set('\t');
      validChars.set(' ');
      validChars.set('$');
      validChars.set('%');
      validChars.set('(');
      validChars.set(')');
      validChars.set('[');
      validChars.set(']');
      validChars.set('_');
      validChars.set('~');
      validChars.set('^');
      validChars.set('|');
      validChars.set('\\');
      validChars.set('!');
      validChars.set('?');
      validChars.set(':');
      validChars.set(';');
      validChars.set('.');
      validChars.set(',');
      validChars.set('+');
      validChars.set('-');
      validChars.set('*');
      validChars.set('/');
      validChars.set('=');
      for (int i = 'a'; i <= 'z'; i++) {
         validChars.set(i);
      }
      for (int i = 'A'; i <= 'Z'; i++) {
         validChars.set(i);
      }
      for (int i = '0'; i <= '9'; i++) {
         validChars.set(i);
      }
      // The whitelist is complete before configuration is bound, which matters if binding calls
      // setInvalidReplace, since that checks its input against this table.
      EmapTool.bindConfig();
   }

   /**
    * 获取需要替换字符的位置.
    */
   public static int getNeedChangeCharPos(String str, int len) {
      for (int i = 0; i < len; i++) {
         char c = str.charAt(i);
         // Returns the first non-whitelisted index. For example, "a<b" gives 1, because '<' is not
         // in the set.
         if (c < MAX_CHAR_CODE && validChars.get(c)) {
            continue;
         }
         return i;
      }
      return -1;
   }

   /**
    * 获取需要特殊处理字符的位置.
    */
   public static int getSpecialCharPos(String str, int begin, int len) {
      for (int i = begin; i < len; i++) {
         char c = str.charAt(i);
         // Stops at a control character or at a '>' that finishes "]]>" inside the current
         // section.
         if (isInvalidChar(c) || isEndCDATA(str, c, begin, i)) {
            return i;
         }
      }
      return -1;
   }

   public static boolean isInvalidChar(char c) {
      // Only codes below space count, so CR, LF and tab, which are whitelisted, stay valid.
      return c < ' ' && !validChars.get(c);
   }

   public static boolean isEndCDATA(String str, char c, int begin, int index) {
      // A match needs '>' with at least two characters before it since begin, so the "]]" must lie
      // in the current section.
      if (c != CDATA_END_ARR[CDATA_END_ARR.length - 1]
            || index - begin < CDATA_END_ARR.length - 1) {
         return false;
      }
      for (int i = 1; i < CDATA_END_ARR.length; i++) {
         if (str.charAt(index - i) != CDATA_END_ARR[CDATA_END_ARR.length - 1 - i]) {
            return false;
         }
      }
      return true;
   }

   public String getName() {
      return "string";
   }

   public <T> Class<T> getJavaType() {
      return (Class<T>) String.class;
   }

   protected void setElementBody(Element e, String text) {
      // 如果有特殊字符, 则需要通过CDATA来处理
      // 仅将控制字符自动替换掉
      int len = text.length();
      int index = getNeedChangeCharPos(text, len);
      if (index == -1) {
         e.setText(text);
         return;
      }
      // Example "a<b]]>c": "a" is added as plain text, CDATA "<b]]" ends before the '>', and a new
      // CDATA ">c" follows.
      if (index > 0) {
         // 首部没有特殊字符, 直接设置
         e.addText(text.substring(0, index));
      }
      int begin = index;

      String replaceStr = getInvalidReplace();
      index = getSpecialCharPos(text, begin, len);
      while (index != -1) {
         if (begin < index) {
            e.addCDATA(text.substring(begin, index));
         }
         char c = text.charAt(index);
         boolean invalidChar = isInvalidChar(c);
         // With no replacement configured, the control character is dropped.
         if (invalidChar && !StringTool.isEmpty(replaceStr)) {
            e.addText(replaceStr);
         }
         // For "]]>" the next section starts at the '>'; for a control character begin moves one
         // past it, so the character is left out of every section.
         begin = index;
         index = getSpecialCharPos(text, begin + 1, len);
         if (invalidChar) {
            begin++;
         }
      }
      // Adds the remaining tail, which may hold the '>' that split "]]>".
      if (begin < len) {
         e.addCDATA(text.substring(begin));
      }
   }

   public String convertTo(Object value) {
      // PrimitiveTypeDesc calls this only with a non-null value, since null is written as nil
      // first.
      return value.toString();
   }

   public Object parseFrom(String value) {
      return value;
   }

   public Object convertToJSON(Object value) {
      return value == null ? null : value.toString();
   }

   public Object parseFromJSON(Object value) {
      return value == null ? null : value.toString();
   }
}
