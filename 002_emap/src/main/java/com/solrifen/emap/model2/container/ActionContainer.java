/*
 * Holds one action configuration. Loading builds its factory with the model finders, and the main
 * object is an ActionGenerator that makes actions typed to a requested class.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.action.ActionGenerator;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.Digester;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;

/**
 * 动作的容器。
 */
public class ActionContainer extends BaseContainer {

  public static final String TYPE = "action";

  private static Digester digester = createDigester("action_rules.res");

  public ActionContainer(ConfigResource res, FactoryContainer shareContainer, IEmapApp app) {
    // A null id lets BaseContainer derive the id from the resource name.
    super(res, app, null, shareContainer);
  }

  protected ActionContainer(ConfigResource res, IEmapApp app, String id, FactoryContainer shareContainer, long idleTime) {
    super(res, app, id, shareContainer, idleTime);
  }

  @SuppressWarnings("unchecked")
  public <T> IEmapAction<T> createAction(Class<?> type) {
    ActionGenerator actionGenerator = (ActionGenerator) this.getMainObj();
    // No caching happens in this method; each call goes to the generator.
    return actionGenerator.create(this, type);
  }

  @Override
  protected FactoryContainer load() {
    Map<String, Object> attrs = new HashMap<String, Object>();
    // Registers the data and biz model finders so action configs can refer to models by name.
    BizModelContainer.initModelFinder(attrs, this);
    return this.loadFactoryContainer(TYPE, attrs);
  }

  @Override
  public boolean initialize(EternaFactory factory) throws EternaException {
    // Publishes the app's data source id as the factory attribute _ds.
    factory.setAttribute("_ds", this.app.getDataSourceId());
    return false;
  }

  @Override
  public Digester getDigester() {
    return digester;
  }

}
