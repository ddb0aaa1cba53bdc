/*
 * Registers pages from config resources into a caller-supplied cache keyed by page id. A
 * PageContainer is built for each resource. If its id is already cached, checkDuplicate decides
 * whether to throw or to keep the cached page and drop the new one. One checkMap is shared across
 * the whole list, so the check can compare the resources in that list. createContainer returns
 * null, so pages are never built through the inherited container path.
 */
package com.solrifen.emap.pedestal.app.impl;

import com.solrifen.emap.model2.container.BaseContainer;
import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.FactoryContainer;

public class ExtPageHandler
    extends AbstractExtObjectHandler
{
  private final Map<String, PageContainer> pageCache;

  public ExtPageHandler(String extName, String root, IEmapApp app,
                        Map<String, PageContainer> pageCache, FactoryContainer share)
  {
    this.extName = extName;
    this.root = root;
    this.app = app;
    this.pageCache = pageCache;
    this.share = share;
  }

  protected void initObjs(List<ConfigResource> list, String[] roots)
  {
    // Created per call, so duplicates are judged only among the resources of this list.
    Map<String, Set<String>> checkMap = new HashMap<String, Set<String>>();
    for (ConfigResource res : list)
    {
      PageContainer page = new PageContainer(this.app, roots, res, this.share);
      String id = page.getId();
      PageContainer old = this.pageCache.get(id);
      if (old != null)
      {
        if (this.checkDuplicate(id, res.getConfig(), roots, checkMap))
        {
          throw new EternaException("Duplicate page [" + id + "] in app [" + this.app.getName()
              + "]'s config [" + res + "] and [" + old.getConfigResource() + "].");
        }
        else
        {
          // The first page stays in the cache and the newly built one is discarded.
          continue;
        }
      }
      // The result is ignored, so this call matters only for what it records in checkMap for later
      // resources with the same id.
      this.checkDuplicate(id, res.getConfig(), roots, checkMap);
      this.pageCache.put(id, page);
    }
  }

  protected BaseContainer createContainer(BaseContainer base, ConfigResource res)
  {
    return null;
  }

}
