/*
 * Applies parameter model extension files to base parameter models. Resources are grouped by name,
 * checked for conflicting duplicates and paired with the base model named by the part before the
 * last dot. The resulting extension container is stored in the cache map it shares with the app
 * context. A base is searched for first in that map, then through the context's parent chain.
 */
package com.solrifen.emap.pedestal.app.impl;

import com.solrifen.emap.model2.container.BaseContainer;
import com.solrifen.emap.model2.container.BizModelContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.util.ref.BooleanRef;

/**
 * 参数模型的扩展处理器.
 */
public class ExtBizModelHandler
        extends AbstractExtObjectHandler {

  // 业务模型的缓存
  private final Map<String, BizModelContainer> bizModelCache;
  // 应用上下文
  private final IEmapAppContext context;

  /**
   * 创建扩展处理器.
   */
  public ExtBizModelHandler(String extName, String root, IEmapApp app,
                            IEmapAppContext context, Map<String, BizModelContainer> bizModelCache,
                            FactoryContainer share) {
    // These inherited fields are read by the base handler when execute runs.
    this.extName = extName;
    this.root = root;
    this.app = app;
    this.context = context;
    this.bizModelCache = bizModelCache;
    this.share = share;
  }

  protected void initObjs(List<ConfigResource> list, String[] roots) {
    // The loop ends only when list is empty, so each pass relies on the called helpers removing
    // the resources they handle from list.
    while (!list.isEmpty()) {
      ConfigResource res = list.get(0);
      String name = res.getName();

      // 判断可能相应的扩展配置
      List<ConfigResource> allSame = this.findByName(list, res.getName());
      // 检查allSame中，是否有相同的扩展实现
      this.checkBizDuplicate(name, allSame, roots);

      // 找到所扩展的基础父BizModel，父BizModel在本应用内定义的设置inApp为true，在父应用中定义的为false
      BooleanRef inApp = new BooleanRef();
      BizModelContainer base = this.findBaseBizModel(name, inApp, res);

      // 生成可以使用的ext
      BizModelContainer newBizModel = (BizModelContainer)
              this.createExtContainer(base, inApp.value, roots, allSame);
      // 加入到缓存中
      if (newBizModel != null) {
        // A null result adds nothing; otherwise the container is stored under its id, where
        // findBaseBizModel can find it in later passes.
        this.bizModelCache.put(newBizModel.getId(), newBizModel);
      }
    }
  }

  protected BaseContainer createContainer(BaseContainer base,
                                          ConfigResource res) {
    // Each extension resource becomes a new container whose parent is the base model.
    BizModelContainer tmpContainer = new BizModelContainer(res, this.share,
            this.app);
    tmpContainer.setParent((BizModelContainer) base);
    return tmpContainer;
  }

  // 查找所扩展的基础父BizModel.
  private BizModelContainer findBaseBizModel(String name, BooleanRef inApp,
                                             ConfigResource res) {
    // The base id is the name cut at its last dot; for example, "user.ext" gives "user". A name
    // without a dot makes substring throw.
    int index = name.lastIndexOf('.');
    String tmpName = name.substring(0, index);
    BizModelContainer bizModel = this.bizModelCache.get(tmpName);
    if (bizModel != null) {
      inApp.value = true;
      return bizModel;
    }
    inApp.value = false;
    // context.getBizModel also searches parent apps; a base found there leaves inApp false.
    bizModel = this.context.getBizModel(tmpName);
    if (bizModel != null) {
      return bizModel;
    }
    throw new EternaException("Not found base biz model [" + tmpName
            + "] in app [" + this.app.getName() + "]'s ext config [" + res + "].");
  }

  // 检查业务模型的扩展，是否有重复的实现.
  private void checkBizDuplicate(String bizId,
                                 List<ConfigResource> allSameBiz, String[] roots) {
    // The check runs only for two or more resources. One checkMap is shared across them, and the
    // first resource for which checkDuplicate returns true throws, listing every config.
    if (allSameBiz.size() > 1) {
      Map<String, Set<String>> checkMap = new HashMap();
      for (ConfigResource res : allSameBiz) {
        if (checkDuplicate(bizId, res.getConfig(), roots, checkMap)) {
          throw new EternaException("Duplicate ext biz model [" + bizId
                  + "] in app [" + this.app.getName() + "]'s configs "
                  + allSameBiz + ".");
        }
      }
    }
  }

}
