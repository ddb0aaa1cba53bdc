/*
 * Name/value pair for one SOAP header; the name is fixed at construction while the value can be
 * replaced.
 */
package com.solrifen.emap.biz.ws;

/**
 * WebService请求的SOAP文档头.
 */
public class Header {

   private final String name;
   private String value;

   public Header(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return this.name;
   }

   public String getValue() {
      return this.value;
   }

   public void setValue(String value) {
      this.value = value;
   }

}
