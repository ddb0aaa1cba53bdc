/*
 * Builds extension data models from config resources and attaches each one to a base data model of
 * the same name. initObjs handles resources one name at a time. For each name it checks for
 * duplicates, then finds the base in the shared cache (matching the app's data source) or through
 * the context. It builds the extension with createExtContainer. If the base came from the cache,
 * the extension replaces it in place; otherwise the extension is added to the cache under its
 * upper-cased id. The cache map comes from the caller and is changed here.
 */
package com.solrifen.emap.pedestal.app.impl;

import com.solrifen.emap.model2.container.BaseContainer;
import com.solrifen.emap.model2.container.DataModelContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.util.ref.BooleanRef;
import self.micromagic.util.ref.ObjectRef;

public class ExtDataModelHandler
    extends AbstractExtObjectHandler
{
  /**
   * Keyed by upper-cased model name; each list can hold containers for different data sources, and
   * lookups take the first one whose data source matches the app's.
   */
  private final Map<String, List<DataModelContainer>> dataModelCache;
  private final IEmapAppContext context;

  public ExtDataModelHandler(String extName, String root, IEmapApp app, IEmapAppContext context,
                             Map<String, List<DataModelContainer>> dataModelCache, FactoryContainer share)
  {
    this.extName = extName;
    this.root = root;
    this.app = app;
    this.context = context;
    this.dataModelCache = dataModelCache;
    this.share = share;
  }

  /**
   * The loop ends only once the list is empty, so the calls in its body must remove the resources
   * they handle.
   */
  protected void initObjs(List<ConfigResource> list, String[] roots)
  {
    // 获取所有的dataModel
    while (!list.isEmpty())
    {
      ConfigResource res = list.get(0);
      String name = res.getName();
      List<ConfigResource> allSame = findByName(list, res.getName());
      // Duplicates are rejected before any base lookup, so a bad config fails without touching the
      // cache.
      checkDataDuplicate(name, allSame, roots);
      // 从父配置中, 找出id相同的dataModel
      ObjectRef listItr = new ObjectRef();
      // listItr is filled only when the base came from the cache; it then holds the iterator
      // positioned on that base.
      DataModelContainer base = findBaseDataModel(name, listItr, res);

      DataModelContainer newDataModel = (DataModelContainer) createExtContainer(base,
          listItr.getObject() != null, roots, allSame);
      if (newDataModel != null)
      {
        if (listItr.getObject() != null)
        {
          ListIterator<DataModelContainer> litr = (ListIterator<DataModelContainer>) listItr.getObject();
          // set replaces the element last returned by next, which is the base found, so later
          // lookups of that name get the extension instead.
          litr.set(newDataModel);
        }
        else
        {
          // 只将新增的dataModel记录到缓存
          String tmpId = newDataModel.getId().toUpperCase();
          // The key is upper-cased to match the lookup in findBaseDataModel; put replaces any list
          // already stored under that id.
          List<DataModelContainer> tmpList = new ArrayList<DataModelContainer>();
          tmpList.add(newDataModel);
          dataModelCache.put(tmpId, tmpList);
        }
      }
    }
  }

  protected BaseContainer createContainer(BaseContainer base, ConfigResource res)
  {
    DataModelContainer tmpContainer = new DataModelContainer(res, this.share, app);
    // Links the extension to its base so it can build on the base model.
    tmpContainer.setParent((DataModelContainer) base);
    return tmpContainer;
  }

  /**
   * The name must contain a dot, because substring with index -1 throws; the base name is the part
   * before the last dot, upper-cased, e.g. "user.ext" gives "USER".
   */
  private DataModelContainer findBaseDataModel(String name, ObjectRef listItr, ConfigResource res)
  {
    int index = name.lastIndexOf('.');
    String tmpName = name.substring(0, index).toUpperCase();
    List<DataModelContainer> tmpList = dataModelCache.get(tmpName);
    if (tmpList != null)
    {
      ListIterator<DataModelContainer> litr = tmpList.listIterator();
      while (litr.hasNext())
      {
        DataModelContainer dataModel = litr.next();
        // Only an entry for the app's own data source counts as the base; entries for other data
        // sources are passed over.
        if (dataModel.getDataSourceId().equals(app.getDataSourceId()))
        {
          listItr.setObject(litr);
          return dataModel;
        }
      }
    }
    BooleanRef dsCheckFail = new BooleanRef();
    // The context lookup is the fallback; the base it returns is not put into the cache here, and
    // listItr stays empty.
    DataModelContainer dataModel = context.getDataModel(tmpName, app.getDataSourceId(), dsCheckFail);
    if (dataModel != null)
    {
      return dataModel;
    }
    String msg = "Not found base data model [" + tmpName + "] in app [" + app.getName()
        + "]'s ext config [" + res + "].";
    // The data source hint is added only when the context flagged a data source mismatch.
    if (dsCheckFail.value)
    {
      msg = msg + " Please check datasource, need [" + app.getDataSourceId() + "].";
    }
    throw new EternaException(msg);
  }

  private void checkDataDuplicate(String dataId, List<ConfigResource> allSameData, String[] roots)
  {
    // A single resource cannot clash with itself, so only groups of two or more are checked, each
    // with a fresh checkMap.
    if (allSameData.size() > 1)
    {
      Map<String, Set<String>> checkMap = new HashMap<String, Set<String>>();
      for (ConfigResource res : allSameData)
      {
        if (this.checkDuplicate(dataId, res.getConfig(), roots, checkMap))
        {
          throw new EternaException("Duplicate ext data model [" + dataId + "] in app ["
              + this.app.getName() + "]'s configs " + allSameData + ".");
        }
      }
    }
  }

}
