/*
 * Base for containers whose main object is a model. It shares one digester built from the model
 * rules and can hand a parent container to its factory. It also acts as an ExtObjectFinder that
 * looks names up in its own factory.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.Digester;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.ExtObjectFinder;
import self.micromagic.eterna.share.FactoryContainer;

public abstract class AbstractModelContainer extends BaseContainer implements ExtObjectFinder {

  public static final String PARENT_FLAG = "parent";
  protected static final String EMPTY_RES = "cp:/com/solrifen/emap/model2/empty_conf.xml";
  private static Digester digester = createDigester("model_rules.res");
  private AbstractModelContainer parent;

  public AbstractModelContainer(ConfigResource res, IEmapApp app, String id, FactoryContainer shareContainer) {
    super(res, app, id, shareContainer);
  }

  /**
   * Must be set before the factory container is built, because initFactoryContainer reads the
   * parent only then.
   */
  public void setParent(AbstractModelContainer container) {
    this.parent = container;
  }

  @Override
  protected FactoryContainer initFactoryContainer(String type, Map<String, Object> attrs) {
    Map<String, Object> tmpAttrs = attrs;
    if (this.parent != null) {
      if (attrs == null) {
        tmpAttrs = new HashMap<String, Object>();
      }
      // The parent is exposed under the key ext.parent, and a caller's map is modified in place.
      tmpAttrs.put("ext." + PARENT_FLAG, this.parent);
    }
    return super.initFactoryContainer(type, tmpAttrs);
  }

  public String getDataSourceId() {
    return this.app.getDataSourceId();
  }

  public IEmapModel getModel() {
    return (IEmapModel) this.getMainObj();
  }

  public static DataInfo makeDataInfo(AbstractModelContainer container) {
    return new DataInfo(container.getAppName(), container.getId(), 1);
  }

  public abstract boolean hasPermission();

  @Override
  public Digester getDigester() {
    return digester;
  }

  @Override
  public Object findObject(String name) {
    return this.getObject(name);
  }

  @Override
  public Boolean isSingleton(String name) {
    EternaFactory factory = this.getFactory();
    if (factory != null) {
      // Null means no factory is loaded, so the answer is unknown; otherwise the factory's own
      // answer is boxed.
      return factory.isSingleton(name) ? Boolean.TRUE : Boolean.FALSE;
    } else {
      return null;
    }
  }

}
