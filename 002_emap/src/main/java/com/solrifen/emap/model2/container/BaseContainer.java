/*
 * Shared base for the model, biz and action containers. It loads an Eterna FactoryContainer from
 * its configuration resource, using a digester made from common plus type-specific rules, and
 * serves objects from that factory. Loading goes from load to loadFactoryContainer through
 * AppManager.call, then to initFactoryContainer. Subclasses extend initFactoryContainer to add
 * attributes before this class adds the app, the init object, the class loader and a Spring
 * finder. The main object is found by name once and then by its cached id until clear resets it.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.base.common.EternaTool;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.SpringObjFinder;
import com.solrifen.emap.biz.container.AbstractContainer;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.pedestal.app.IAppCallback;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.Digester;
import self.micromagic.eterna.search.SearchAttributes;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.util.ResManager;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;

public abstract class BaseContainer extends AbstractContainer<FactoryContainer> implements EternaObject {

  private static final Logger LOG = EmapTool.createSlf4jLogger();
  public static final String APP_FLAG = "_app";

  private static Properties modelConfig;

  private final String id;
  private final FactoryContainer shareContainer;
  protected boolean autoClear = true;
  protected int mainObjId = -1;

  public BaseContainer(ConfigResource res, IEmapApp app, String id, FactoryContainer shareContainer, long idleTime) {
    super(app, res, idleTime);
    this.shareContainer = shareContainer;
    // Without an id, the id is the resource name up to its last dot, e.g. student.xml gives
    // student.
    if (id == null) {
      String tmp = this.res.getName();
      int index = tmp.lastIndexOf('.');
      this.id = tmp.substring(0, index);
    } else {
      this.id = id;
    }
  }

  public BaseContainer(ConfigResource res, IEmapApp app, String id, FactoryContainer shareContainer) {
    // Passes a default idle time to the superclass.
    this(res, app, id, shareContainer, 10800000L);
  }

  public String getId() {
    return this.id;
  }

  @Override
  public String getName() {
    return this.id;
  }

  public FactoryContainer getShareContainer() {
    return shareContainer;
  }

  public String getMainObjName() {
    return this.getId();
  }

  public Object getMainObj() {
    if (this.mainObjId == -1) {
      // Caches the numeric id so later calls skip the name lookup; clear resets it because the id
      // belongs to the factory being cleared.
      this.mainObjId = this.getFactory().findObjectId(this.getMainObjName());
    }
    return this.getObject(this.mainObjId);
  }

  public Object getObject(String name) {
    EternaFactory factory = this.getFactory();
    return factory != null ? factory.createObject(name) : null;
  }

  public SearchAttributes getSearchAttributes() {
    EternaFactory factory = this.getFactory();
    return factory != null ? factory.getSearchAttributes() : null;
  }

  public Object getObject(int id) {
    EternaFactory factory = this.getFactory();
    return factory != null ? factory.createObject(id) : null;
  }

  public EternaFactory getFactory() {
    FactoryContainer container = this.get();
    return container != null ? (EternaFactory) container.getFactory() : null;
  }

  @Override
  public FactoryContainer get() {
    // With autoClear the superclass decides when to load and drop the container. Otherwise the
    // container is loaded once, using a check, a lock on this and a second check, so only one
    // thread runs load.
    if (this.autoClear) {
      return super.get();
    } else {
      FactoryContainer tmp = this.obj;
      if (tmp != null) {
        return tmp;
      } else {
        synchronized (this) {
          tmp = this.obj;
          if (tmp == null) {
            this.obj = tmp = this.load();
          }
        }
        return tmp;
      }
    }
  }

  @Override
  public void clear() {
    // The current container is read before super.clear() so it can still be destroyed afterwards.
    FactoryContainer container = this.obj;
    this.mainObjId = -1;
    super.clear();
    if (container != null) {
      container.destroy();
    }
  }

  protected FactoryContainer loadFactoryContainer(final String type, final Map<String, Object> attrs) {
    // The load runs as an IAppCallback through AppManager.call for this container's app.
    return AppManager.call(this.app, new IAppCallback<FactoryContainer>() {
      @Override
      public FactoryContainer invoke() {
        return loadFactoryContainer0(type, attrs);
      }
    });
  }

  private FactoryContainer loadFactoryContainer0(String type, Map<String, Object> attrs) {
    return this.initFactoryContainer(type, attrs);
  }

  protected FactoryContainer initFactoryContainer(String type, Map<String, Object> attrs) {
    ClassLoader loader = this.app.getClassLoader();
    // Builds app/type/id, e.g. app demo, type action and id student give demo/action/student.
    String tmpId = StringTool.createStringAppender(32).append(this.app.getName()).append('/').append(type).append('/').toString().concat(this.id);
    Map<String, Object> tmpAttrs = attrs;
    if (attrs == null) {
      tmpAttrs = new HashMap<String, Object>();
    }
    // A caller's map gets these entries added in place.
    tmpAttrs.put(APP_FLAG, this.app);
    tmpAttrs.put("eterna.ext.init", this);
    tmpAttrs.put("eterna.classLoader", loader);
    tmpAttrs.put("ext.spring", new SpringObjFinder(this.app.getSpring()));
    return EternaTool.getFactoryContainer(tmpId, this.res.getConfig(), this.getDigester(), tmpAttrs, this.shareContainer, false);
  }

  @Override
  public boolean initialize(EternaFactory factory) {
    return true;
  }

  public abstract Digester getDigester();

  protected static Digester createDigester(String rules) {
    Class<?> baseClass = IEmapModel.class;
    Digester digester = null;
    try {
      // The shared properties load once, under the class lock with a second check, and serve every
      // digester.
      if (modelConfig == null) {
        synchronized (BaseContainer.class) {
          if (modelConfig == null) {
            Properties tmpConfig = new Properties();
            Utility.loadProperties(tmpConfig, baseClass.getResourceAsStream("common_config.properties"));
            modelConfig = tmpConfig;
          }
        }
      }
      ResManager rm1 = new ResManager();
      rm1.load(baseClass.getResourceAsStream("common_rules.res"));
      ResManager rm2 = new ResManager();
      rm2.load(baseClass.getResourceAsStream(rules));
      // Common rules come first, then the type-specific rules file.
      digester = new Digester(new ResManager[]{rm1, rm2}, modelConfig);
    } catch (Exception ex) {
      // Any failure is logged and null is returned, so the subclass's static digester stays null.
      LOG.error("Error in init [" + rules + "].", ex);
    }
    return digester;
  }

}
