/*
 * Resolves model names for a container's configuration. One instance finds data models and another
 * finds biz models, both through the app context of that container.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.biz.container.IContainer;
import com.solrifen.emap.pedestal.app.IEmapAppContext;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.ExtObjectFinder;
import self.micromagic.util.ref.BooleanRef;

class AppModelFinder implements ExtObjectFinder {

  static final int FIND_TYPE_DATA = 1;
  static final int FIND_TYPE_BIZ = 2;

  private final IContainer<?> container;
  private final int type;

  public AppModelFinder(IContainer<?> container, int type) {
    this.container = container;
    this.type = type;
  }

  @Override
  public Object findObject(String name) {
    IEmapAppContext context = this.container.getApp().getAppContext();
    // Any type other than the two constants finds nothing.
    if (this.type == FIND_TYPE_DATA) {
      return this.findDataModel(context, name);
    } else if (this.type == FIND_TYPE_BIZ) {
      BizModelContainer c = context.getBizModel(name);
      return c == null ? null : c.getModel();
    } else {
      return null;
    }
  }

  private Object findDataModel(IEmapAppContext context, String name) {
    int index = name.indexOf('/');
    String dsId = null;
    if (this.container instanceof AbstractModelContainer) {
      dsId = ((AbstractModelContainer) this.container).getDataSourceId();
    }
    String tmpName = name;
    // A name like ds1/student splits into data source ds1 and model student; a container with its
    // own data source accepts only that same prefix and throws on any other.
    if (index != -1) {
      String tmpId = name.substring(0, index);
      tmpName = name.substring(index + 1);
      if (dsId == null) {
        dsId = tmpId;
      } else if (!dsId.equals(tmpId)) {
        throw new EternaException("The data source isn't same [" + dsId+ "] != [" + tmpId + "].");
      }
    }
    BooleanRef dsCheckFail = new BooleanRef();
    DataModelContainer c = dsId == null ? context.getDataModel(tmpName) : context.getDataModel(tmpName, dsId, dsCheckFail);
    // A miss throws only when the context set dsCheckFail; otherwise it returns null.
    if (c == null && dsCheckFail.value) {
      throw new EternaException("Not found data model [" + tmpName + "] in app [" + this.container.getAppName() + "]. Please check datasource, need [" + dsId + "].");
    }
    return c == null ? null : c.getModel();
  }

  @Override
  public Boolean isSingleton(String name) {
    // Runs a full lookup: null when the name is unknown, TRUE for any model found.
    return this.findObject(name) == null ? null : Boolean.TRUE;
  }

}
