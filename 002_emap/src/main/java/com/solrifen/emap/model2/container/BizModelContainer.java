/*
 * Holds one business model configuration and links it to a main data model named in the model,
 * which then decides its permission.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.biz.container.IContainer;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.impl.ModelImpl;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;

public class BizModelContainer extends AbstractModelContainer {

  public static final String TYPE = "bizModel";
  private static final String MAIN_DATA_NAME = "mainDataModelName";

  private DataModelContainer mainDataModel;

  public BizModelContainer(ConfigResource res, FactoryContainer shareContainer, IEmapApp app) {
    super(res, app, null, shareContainer);
  }

  @Override
  public boolean hasPermission() {
    // False until initialize has found a main data model.
    DataModelContainer tmp = this.mainDataModel;
    if (tmp == null) {
      return false;
    } else {
      return tmp.hasPermission();
    }
  }

  @Override
  protected FactoryContainer load() {
    Map<String, Object> attrs = new HashMap<String, Object>();
    // These are the same finders that action containers use, so biz configs resolve data and biz
    // models by name.
    initModelFinder(attrs, this);
    return this.loadFactoryContainer(TYPE, attrs);
  }

  public static void initModelFinder(Map<String, Object> attrs, IContainer<?> container) {
    AppModelFinder finder = new AppModelFinder(container, AppModelFinder.FIND_TYPE_DATA);
    // One data finder is shared by the ext.model and ext.data keys, while ext.biz gets a biz
    // finder.
    attrs.put("ext.model", finder);
    attrs.put("ext.data", finder);
    attrs.put("ext.biz", new AppModelFinder(container, AppModelFinder.FIND_TYPE_BIZ));
  }

  @Override
  public boolean initialize(EternaFactory factory) throws EternaException {
    factory.setAttribute("_ds", this.app.getDataSourceId());
    // Creates the model object named by this container's id so its attributes can be read.
    IEmapModel model = (IEmapModel) factory.createObject(this.getId());
    if (model instanceof ModelImpl) {
      String mainDataId = (String) model.getAttribute(MAIN_DATA_NAME);
      if (mainDataId != null) {
        // The main data model is looked up in the app context with this container's data source;
        // if found, it is also stored on the model as _mainDataModel.
        DataModelContainer tmpDataModel = this.app.getAppContext().getDataModel(mainDataId, this.getDataSourceId(), null);
        this.mainDataModel = tmpDataModel;
        if (tmpDataModel != null) {
          ((ModelImpl) model).setAttribute("_mainDataModel", tmpDataModel);
        }
      }
    }
    return false;
  }

}
