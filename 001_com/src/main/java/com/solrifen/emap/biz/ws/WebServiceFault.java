/*
 * Carries a failed web service call as a runtime exception with a message, a code and detail
 * elements. It can be built from a result map (keys msg and code) or from a SOAP fault element
 * (faultstring, faultcode and the children of detail).
 */
package com.solrifen.emap.biz.ws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import self.micromagic.eterna.digester2.dom.DocumentTool;

/**
 * WebService返回的错误信息的描述.
 */
public class WebServiceFault extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final String code;

   private List<Element> details;

   public WebServiceFault(Map<?, ?> result) {
      super((String) result.get("msg"));
      Object tmp = result.get("code");
      // A result map without a code yields the code -1.
      this.code = tmp == null ? "-1" : tmp.toString();
      this.details = Collections.emptyList();
   }

   public WebServiceFault(Element element) {
      super(DocumentTool.getElementText(element.element("faultstring")));
      this.code = DocumentTool.getElementText(element.element("faultcode"));
      Element tmp = element.element("detail");
      if (tmp != null) {
         // The detail children are copied into a read-only list. Without a detail element the list
         // is empty, so getDetails never returns null for either constructor.
         List<?> elements = tmp.elements();
         List<Element> list = new ArrayList<Element>(elements.size());
         for (Object e : elements) {
            list.add((Element) e);
         }
         this.details = Collections.unmodifiableList(list);
      } else {
         this.details = Collections.emptyList();
      }
   }

   public String getCode() {
      return this.code;
   }

   public List<Element> getDetails() {
      return this.details;
   }

}
