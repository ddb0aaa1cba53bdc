/*
 * Resolves an action id of the form model or model.type to a data model container and an action
 * type, then asks the container for that action. The part before the first dot is the model name,
 * and the part after it must be a key of typeIndex. With no dot, the type defaults to QUERY. In
 * runtime mode the container is read from the app cache under "runtimeModel." plus the name.
 * Otherwise it comes from the context by data source, with an optional "ds/" prefix on the name. A
 * missing container or an unknown type raises EternaException.
 */
package com.solrifen.emap.pedestal.app.impl;

import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.action.ActionType;
import com.solrifen.emap.model2.container.DataModelContainer;
import com.solrifen.emap.pedestal.app.IActionFinder;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppContext;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.ref.BooleanRef;
import self.micromagic.util.ref.ObjectRef;

public class ModelActionFinder
    implements IActionFinder
{
  /**
   * Defaults to false, so the context lookup is used unless setRuntimeModel(true) is called.
   */
  private boolean runtimeModel;

  public void setRuntimeModel(boolean runtime)
  {
    this.runtimeModel = runtime;
  }

  public <T> IEmapAction<T> findAction(Class<?> type, IEmapAppContext context, String id)
  {
    ObjectRef actionType = new ObjectRef();
    DataModelContainer modelContainer = this.getModelContainer(context, id, actionType);
    ActionType aType = (ActionType) actionType.getObject();
    return modelContainer.getAction(type, aType, true);
  }

  public <T> IEmapAction<T> findAction(IEmapAppContext context, String id)
  {
    // A null type is passed through to getAction unchanged.
    return this.findAction(null, context, id);
  }

  private DataModelContainer getModelContainer(IEmapAppContext context, String id,
                                               ObjectRef actionType)
  {
    // getModelName fills actionType as an out value; findAction casts it back to ActionType.
    String modelName = getModelName(id, actionType);
    BooleanRef dsCheckFail = new BooleanRef();
    DataModelContainer modelContainer;
    // "?" stays only on the runtime path, where dsCheckFail is never set, so it never shows up in
    // a message.
    String datasource = "?";
    IEmapApp app = context.getApp();
    if (this.runtimeModel)
    {
      // 运行时模型从应用缓存中获取
      String cacheName = "runtimeModel.".concat(modelName);
      Map<String, Object> cache = app.getCache();
      // The read happens under the cache map's own monitor, which other code writing runtime
      // models must also hold.
      synchronized (cache)
      {
        modelContainer = (DataModelContainer) cache.get(cacheName);
      }
    }
    else
    {
      // 模型名字中可用'/'分隔数据源id和模型名
      int dsSplit = modelName.indexOf('/');
      // Example: "ds1/user" looks up model "user" in data source "ds1". Because the id was split
      // at its first dot before this, a dot inside the data source part breaks parsing: "a.b/user"
      // yields model "a" and an invalid type.
      if (dsSplit == -1)
      {
        datasource = app.getDataSourceId();
        modelContainer = context.getDataModel(modelName, datasource, dsCheckFail);
      }
      else
      {
        datasource = modelName.substring(0, dsSplit);
        modelContainer = context.getDataModel(modelName.substring(dsSplit + 1), datasource,
            dsCheckFail);
      }
    }
    if (modelContainer == null)
    {
      String msg = "Not found " + (this.runtimeModel ? "runtime " : "") + "model [" + modelName
          + "] in app [" + app.getName() + "].";
      if (dsCheckFail.value)
      {
        msg = msg + " Please check datasource, need [" + datasource + "].";
      }
      throw new EternaException(msg);
    }
    return modelContainer;
  }

  /**
   * Only exact all-upper or all-lower spellings are accepted, so "Query" is rejected.
   */
  private static Map<String, ActionType> typeIndex = new HashMap<String, ActionType>();
  static
  {
    typeIndex.put("QUERY", ActionType.QUERY);
    typeIndex.put("GET", ActionType.GET);
    typeIndex.put("ADD", ActionType.ADD);
    typeIndex.put("MODIFY", ActionType.MODIFY);
    typeIndex.put("DELETE", ActionType.DELETE);
    typeIndex.put("SAVE", ActionType.SAVE);
    typeIndex.put("query", ActionType.QUERY);
    typeIndex.put("get", ActionType.GET);
    typeIndex.put("add", ActionType.ADD);
    typeIndex.put("modify", ActionType.MODIFY);
    typeIndex.put("delete", ActionType.DELETE);
    typeIndex.put("save", ActionType.SAVE);
  }
  /**
   * Examples: "user" gives "user" and QUERY; "user.get" gives "user" and GET; "user.get.x" looks
   * up "get.x" and throws.
   */
  private static String getModelName(String id, ObjectRef actionType)
  {
    int index = id.indexOf('.');
    ActionType aType;
    String modelName;
    if (index == -1)
    {
      aType = ActionType.QUERY;
      modelName = id;
    }
    else
    {
      modelName = id.substring(0, index);
      aType = typeIndex.get(id.substring(index + 1));
      if (aType == null)
      {
        throw new EternaException("Error action type in model id [" + id + "].");
      }
    }
    actionType.setObject(aType);
    return modelName;
  }
}
