/*
 * Builds the configuration container behind a web service client action and ties it to the class
 * of a target object. Only that class is kept. When load runs, it puts the class name in front of
 * the container id, uses that class's class loader, and sets the client flag. It then hands the
 * work to EternaTool, with the global container as the share container.
 */
package com.solrifen.emap.biz.ws;

import com.solrifen.emap.base.common.EternaTool;
import com.solrifen.emap.model2.container.ActionContainer;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.share.FactoryContainer;

/**
 * WebService客户端动作的容器.
 */
class WebServiceContainer extends ActionContainer {

   /**
    * Only the target's class is kept, not the target object itself; load uses its name and class
    * loader.
    */
   private final Class<?> targetType;

   public WebServiceContainer(ConfigResource res, Object target) {
      super(res, ContainerManager.getGlobalContainer(), null);
      this.autoClear = false;
      this.targetType = target.getClass();
   }

   @Override
   protected FactoryContainer load() {
      // id前加上关联类名, 并使用关联类的类加载器
      String tmpId = this.targetType.getName().concat("/").concat(this.getId());
      Map<String, Object> attrs = new HashMap<String, Object>();
      attrs.put("eterna.classLoader", this.targetType.getClassLoader());
      // WebServiceCreater.initFromCer checks this flag; when it is true, the service host and
      // headers come from app_info.xml on the classpath instead of the app properties.
      attrs.put(WebServiceCreater.CLIENT_FLAG, Boolean.TRUE);
      return EternaTool.getFactoryContainer(
            tmpId, this.res.getConfig(), this.getDigester(), attrs, this.getShareContainer(), false);
   }

}
