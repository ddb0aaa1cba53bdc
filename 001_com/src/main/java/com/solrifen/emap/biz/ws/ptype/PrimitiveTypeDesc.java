/*
 * Base for simple schema types, turning a Java value into a typed dom4j element and back. Writing
 * creates the child, tags it with an xsd-prefixed xsi:type from getName, and then either marks it
 * nil or stores the subclass's text through the overridable setElementBody. Reading checks the nil
 * flag, then hands non-empty text to the subclass's parseFrom.
 */
package com.solrifen.emap.biz.ws.ptype;

import com.solrifen.emap.biz.ws.ITypeDesc;
import com.solrifen.emap.biz.ws.WebServiceCaller;
import com.solrifen.emap.biz.ws.WebServiceCreater;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import self.micromagic.util.StringTool;
import self.micromagic.util.converter.BooleanConverter;

public abstract class PrimitiveTypeDesc implements ITypeDesc {

   public Element convertTo(Object value, Element parent, String name, Namespace ns) {
      Element e = WebServiceCreater.createElement(parent, name, ns);
      e.addAttribute(WebServiceCaller.XSI_TYPE, "xsd:".concat(this.getName()));
      if (value == null) {
         e.addAttribute(WebServiceCaller.XSI_NIL, "true");
      } else {
         String v = this.convertTo(value);
         // A conversion that yields null is also written as nil, not as an empty element.
         if (v == null) {
            e.addAttribute(WebServiceCaller.XSI_NIL, "true");
         } else {
            this.setElementBody(e, v);
         }
      }
      return e;
   }

   public abstract String convertTo(Object value);

   /**
    * Without an environment, the nil attribute name is resolved against this node's namespaces.
    * With one, the name cached from the result document is reused, and the attribute value then
    * decides through BooleanConverter.
    */
   public static boolean checkNull(Element node, ResultDocEnv env) {
      QName qName;
      if (env == null) {
         qName = ResultDocEnv.getAttrName(node, WebServiceCaller.XSI_NIL);
      } else {
         qName = env.getNullFlag();
      }
      return BooleanConverter.toBoolean(node.attributeValue(qName));
   }

   public Object parseFrom(Element value, ResultDocEnv env) {
      if (checkNull(value, env)) {
         return null;
      }
      String text = value.getText();
      if (StringTool.isEmpty(text)) {
         // Empty text gives an empty string for StringDesc but null for every other type, so the
         // numeric and date parsers never see empty text.
         return this instanceof StringDesc ? "" : null;
      }
      return this.parseFrom(text);
   }

   /**
    * StringDesc overrides this to split text into plain and CDATA parts.
    */
   protected void setElementBody(Element e, String text) {
      e.setText(text);
   }

   public abstract Object parseFrom(String text);

}
