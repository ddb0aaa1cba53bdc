/*
 * Registers role definitions from config resources into a caller-supplied cache keyed by role id.
 * For each resource a RoleContainer is built. An id that is already cached either fails as a
 * duplicate or is merged into the cached role. One checkMap is shared across the list, so
 * checkDuplicate can compare the resources of this call. createContainer returns null because
 * roles are built directly in initObjs.
 */
package com.solrifen.emap.pedestal.app.impl;

import com.solrifen.emap.model2.container.BaseContainer;
import com.solrifen.emap.model2.container.RoleContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.FactoryContainer;

public class ExtRoleHandler
    extends AbstractExtObjectHandler
{
  private final Map<String, RoleContainer> defineRoleCache;

  public ExtRoleHandler(String extName, String root, IEmapApp app,
                        Map<String, RoleContainer> defineRoleCache, FactoryContainer share)
  {
    this.extName = extName;
    this.root = root;
    this.app = app;
    this.defineRoleCache = defineRoleCache;
    this.share = share;
  }

  protected void initObjs(List<ConfigResource> list, String[] roots)
  {
    // One map per call, so duplicate checks do not reach across separate initObjs calls.
    Map<String, Set<String>> checkMap = new HashMap<String, Set<String>>();
    for (ConfigResource res : list)
    {
      RoleContainer role = new RoleContainer(res, this.share, this.app);
      String id = role.getId();
      RoleContainer old = defineRoleCache.get(id);
      if (old != null)
      {
        if (this.checkDuplicate(id, res.getConfig(), roots, checkMap))
        {
          throw new EternaException("Duplicate role [" + id + "] in app [" + this.app.getName()
              + "]'s config [" + res + "] and [" + old.getConfigResource() + "].");
        }
        else
        {
          // A same-id role that is not judged a duplicate is folded into the cached role, and the
          // new container is then dropped.
          old.merge(role);
          continue;
        }
      }
      // Its result is ignored here; the call only lets checkMap record this id before the role is
      // cached.
      this.checkDuplicate(id, res.getConfig(), roots, checkMap);
      this.defineRoleCache.put(id, role);
    }
  }

  protected BaseContainer createContainer(BaseContainer base, ConfigResource res)
  {
    return null;
  }

}
