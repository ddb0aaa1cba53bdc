/*
 * Describes one callable web service operation. It adds a result type, namespace, SOAP action,
 * path and host to the parameter list it inherits. WebServiceCreater reads these protected fields
 * directly while building the caller and the endpoint.
 */
package com.solrifen.emap.biz.ws;

import self.micromagic.util.StringTool;

/**
 * WebService方法描述.
 */
public class WebServiceMethod extends WebServiceType {

   /**
    * 返回的类型.
    */
   protected Param resultType;

   /**
    * 命名空间.
    */
   protected String namespace;

   /**
    * SOAP的动作地址.
    */
   protected String soapAction;

   /**
    * WEB服务地址.
    */
   protected String path;

   /**
    * 服务器地址.
    */
   protected String host;

   public void setResultType(String name, String dimensions,
         boolean collection, boolean primitive, String type) {
      // 用于处理返回参数的类型
      this.resultType = new Param(name, dimensions, collection, primitive, true, type);
   }

   @Override
   public void setNamespace(String namespace) {
      // initialize reads this field directly to register the method namespace as prefix tn1.
      this.namespace = namespace;
   }

   public void setSoapAction(String soapAction) {
      this.soapAction = soapAction;
   }

   public void setPath(String path) {
      // Ensures a leading slash, so svc/Get becomes /svc/Get; setHost strips any trailing slash,
      // so makeEndpoint can simply join host and path.
      this.path = StringTool.checkBegin(path, "/");
   }

   public void setHost(String host) {
      this.host = StringTool.removeEnd(host, "/");
   }

}
