/*
 * Describes a custom web-service parameter type by name, namespace and an ordered list of Param
 * entries added through addParam.
 */
package com.solrifen.emap.biz.ws;

import java.util.ArrayList;
import java.util.List;

/**
 * WebService中自定义的参数类型描述.
 */
public class WebServiceType {

   /**
    * 类型名称.
    */
   private String name;

   /**
    * 类型所在的命名空间.
    */
   private String namespace;

   /**
    * 类型中包含的参数(字段).
    */
   protected final List<Param> params = new ArrayList<Param>();

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getNamespace() {
      return this.namespace;
   }

   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }

   /**
    * 添加一个参数(字段).
    */
   public void addParam(String name, String dimensions, boolean collection,
         boolean primitive, boolean required, String type) {
      // Entries keep insertion order and names are not compared, so adding the same name twice
      // keeps both.
      this.params.add(new Param(name, dimensions, collection, primitive, required, type));
   }

}
