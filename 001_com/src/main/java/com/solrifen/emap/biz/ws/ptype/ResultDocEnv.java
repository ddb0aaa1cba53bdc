/*
 * Captures from the root of a web service result the prefixes that the document uses for the
 * schema and instance namespaces, so that nil and type attribute names can be reused at every node
 * instead of being resolved each time.
 */
package com.solrifen.emap.biz.ws.ptype;

import com.solrifen.emap.biz.ws.WebServiceCaller;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class ResultDocEnv {

   private final String xiPrefix;

   private final QName nullFlag;

   private final QName typeName;

   public ResultDocEnv(Element node) {
      Namespace ns = node.getNamespaceForURI("http://www.w3.org/2001/XMLSchema");
      // Uses the document's own prefix for the XML Schema namespace, or "xs:" when that namespace
      // is not declared on the node.
      this.xiPrefix = ns == null ? "xs:" : ns.getPrefix().concat(":");
      this.nullFlag = getAttrName(node, WebServiceCaller.XSI_NIL);
      this.typeName = getAttrName(node, WebServiceCaller.XSI_TYPE);
   }

   public String getXiPrefix() {
      return xiPrefix;
   }

   public QName getNullFlag() {
      return nullFlag;
   }

   public QName getTypeName() {
      return typeName;
   }

   public static QName getAttrName(Element node, QName wanted) {
      QName qName = wanted;
      String prefix = qName.getNamespacePrefix();
      Namespace ns = node.getNamespaceForURI(qName.getNamespaceURI());
      // The QName is rebuilt with the node's prefix only when the node binds the same namespace
      // URI under a different prefix; otherwise the wanted name is returned as is.
      if (ns != null && !prefix.equals(ns.getPrefix())) {
         qName = new QName(qName.getName(), ns);
      }
      return qName;
   }

}
