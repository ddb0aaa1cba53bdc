/*
 * Builds a data model container at run time from an IEmapModel that already exists, not from its
 * own config. The constructor copies the model into a new ModelImpl, gives the container an empty
 * config resource, loads it at once and turns off autoClear. initialize sets the app's data source
 * id on the factory, registers the copy and creates the model and DAO through initAutoModelAndDao.
 * getModel returns the copy, not the source model.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.impl.ItemImpl;
import com.solrifen.emap.model2.impl.ModelImpl;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;

/**
 * DataModel的容器.
 */
public class RuntimeDataModelContainer extends DataModelContainer {

  public static final String CACHE_PREFIX = "runtimeModel.";
  public static final String TYPE = "runtimeDataModel";

  private final IEmapModel baseModel;

  public RuntimeDataModelContainer(IEmapModel model) {
    // The app defaults to the one that AppManager reports as current.
    this(model, AppManager.currentApp());
  }

  public RuntimeDataModelContainer(IEmapModel model, IEmapApp app) {
    super(ContainerManager.createResource("cp:/com/solrifen/emap/model2/empty_conf.xml"), app, model.getName());
    // baseModel is set before load() runs, and the loaded container is stored in obj right away.
    this.baseModel = this.initBaseModel(model);
    this.obj = this.load();
    this.autoClear = false;
  }

  @Override
  public IEmapModel getModel() {
    return this.baseModel;
  }

  /**
   * The copy keeps the model name, every attribute and the item order. Each item becomes the
   * object created by an ItemImpl of the same name with type name "Object", which is then merged
   * with the source item.
   */
  private IEmapModel initBaseModel(IEmapModel base) {
    ModelImpl newMode = new ModelImpl();
    newMode.setName(base.getName());

    String[] names = base.getAttributeNames();
    for (String n : names) {
      newMode.setAttribute(n, base.getAttribute(n));
    }

    for (IEmapItem item : base) {
      ItemImpl newItem = new ItemImpl();
      newItem.setName(item.getName());
      newItem.setTypeName("Object");
      IEmapItem tmpItem = (IEmapItem) newItem.create();
      tmpItem.merge(item);
      newMode.addItem(tmpItem);
    }

    return newMode;
  }

  @Override
  protected FactoryContainer load() {
    return this.loadFactoryContainer(TYPE, null);
  }

  @Override
  public boolean initialize(EternaFactory factory) throws EternaException {
    // The "_ds" attribute is set before the model is registered and before the model and DAO are
    // set up.
    factory.setAttribute("_ds", this.app.getDataSourceId());
    factory.registerObject(this.baseModel);
    // 初始化model与dao
    this.initAutoModelAndDao(this.baseModel, TYPE, factory);
    return false;
  }

}
