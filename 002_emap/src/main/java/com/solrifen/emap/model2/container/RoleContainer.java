/*
 * Wraps one role's configuration as a container whose data comes from a single RoleInfo, returned
 * by getRoleInfo: realRole when it is set, otherwise the main object loaded from the config
 * resource. The accessors read through getRoleInfo, so a copy or a wrapped RoleInfo answers
 * without a loaded main object. After all containers are collected into a map by role id,
 * initParent links each one to its parent. merge folds a second config of the same role into this
 * one's RoleInfo.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.FunctionInfo;
import com.solrifen.emap.auth.RoleType;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.model2.impl.RoleInfo;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.Digester;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;

/**
 * 角色的容器, 用于管理角色信息.
 */
public class RoleContainer extends BaseContainer {

  private static final Logger LOG = EmapTool.createSlf4jLogger();

  public static final String TYPE = "role";

  /**
   * One digester built from "role_rules.res" is shared by every instance through getDigester.
   */
  private static Digester digester = createDigester("role_rules.res");

  /**
   * 如果有值则真正的调用Role时应该调用这个属性的信息，而不使用main中的Role信息.
   */
  private RoleInfo realRole;
  
  /**
   * 多个角色是可以继承关系
   */
  private RoleContainer parentContainer;
  
  public RoleContainer(ConfigResource res, FactoryContainer shareContainer, IEmapApp app) {
    super(res, app, null, shareContainer, 5000L);
  }

  /**
   * The id is taken from base, and realRole is a new RoleInfo for app that is then merged with
   * base's role, so later reads use realRole rather than any main object of this container.
   */
  public RoleContainer(RoleContainer base, IEmapApp app) {
    super(base.res, base.app, base.getId(), null);
    RoleInfo baseRole = base.getRoleInfo();
    this.realRole = new RoleInfo(baseRole, app);
    this.realRole.merge(baseRole);
  }

  /**
   * The role name becomes the container id, and the given RoleInfo is held directly as realRole.
   */
  public RoleContainer(RoleInfo roleInfo, IEmapApp app, ConfigResource res) {
    super(res, app, roleInfo.getName(), null);
    this.realRole = roleInfo;
  }

  /**
   * Rejects null or empty ids and any id holding a comma; for example "a,b" throws
   * IllegalArgumentException.
   */
  public static void checkRoleId(String id) {
    if (StringTool.isEmpty(id)) {
      throw new IllegalArgumentException("The role id can't be empty.");
    }
    if (id.indexOf(',') != -1) {
      throw new IllegalArgumentException(
          "The role id [" + id + "] can't contains [,].");
    }
  }

  public String getRoleId() {
    return this.getRoleInfo().getName();
  }
  
  public String getRoleName() {
    return this.getRoleInfo().getDesc();
  }

  public RoleType getRoleType() {
    return this.getRoleInfo().getType();
  }

  public String getParentName() {
    return this.getRoleInfo().getParentName();
  }
  
  public RoleContainer getParent() {
    return this.parentContainer;
  }
  
  /**
   * @param map 角色对象所在的map.
   * @return 父容器是否初始化失败.
   */
  public boolean initParent(Map<String, RoleContainer> map) {
    String pName = this.getParentName();
    if (pName != null && this.parentContainer == null) {
      RoleContainer tmp = map.get(pName);
      if (tmp == null || tmp.isEmpty()
          || tmp.initParent(map)) {
        return true;
      } else {
        this.parentContainer = tmp;
      }
    }
    return false;
  }
  
  public boolean isMenu() {
    return this.getRoleInfo().isMenu();
  }

  public Object getAttribute(String name) {
    return this.getRoleInfo().getAttribute(name);
  }

  public IEmapApp getRoleApp() {
    // Only realRole carries an app, so a container that reads from its loaded main object returns
    // null here.
    return this.realRole == null ? null : this.realRole.getApp();
  }

  /**
   * 得到关联的FunctionInfo对象.
   */
  public FunctionInfo[] getFunctionInfos() {
    Collection<FunctionInfo> c = this.getRoleInfo().getFunctionInfos();
    // The array is sized to the collection, so toArray fills it and returns it.
    return c.toArray(new FunctionInfo[c.size()]);
  }


  /**
   * 得到关联的DataInfo对象.
   */
  public DataInfo[] getDataInfos() {
    Collection<DataInfo> c = this.getRoleInfo().getDataInfos();
    return c.toArray(new DataInfo[c.size()]);
  }
  
  public boolean isEmpty() {
    return this.getRoleInfo().isEmpty();
  }

  /**
   * The id and parent name must match or an EternaException is thrown. A different description or
   * type is only logged, and this role's values are merged with the other's, which changes this
   * container's RoleInfo.
   */
  public void merge(RoleContainer other) {
    // 合并两个Role的值
    if (!Utility.objectEquals(this.getId(), other.getId())) {
      throw new EternaException("The role id isn't same in config [" + this.getConfigResource() + "] and ["
          + other.getConfigResource() + "], so can't merge.");
    }
    if (!Utility.objectEquals(this.getParentName(), other.getParentName())) {
      throw new EternaException("The role's parent name isn't same in config [" + this.getConfigResource() + "] and ["
          + other.getConfigResource() + "], so can't merge.");
    }
    RoleInfo nowRole = this.getRoleInfo();
    RoleInfo otherRole = other.getRoleInfo();
    if (!Utility.objectEquals(nowRole.getDesc(), otherRole.getDesc())) {
      LOG.warn("The role name [" + nowRole.getDesc() + "] in config [" + this.getConfigResource()
          + "] isn't same as the name [" + otherRole.getDesc() + "] in [" + other.getConfigResource() + "].");
    }
    if (nowRole.getType() != otherRole.getType()) {
      LOG.warn("The role type [" + nowRole.getType() + "] in config [" + this.getConfigResource()
          + "] isn't same as the type [" + otherRole.getType() + "] in [" + other.getConfigResource() + "].");
    }
    nowRole.merge(otherRole);
  }

  private RoleInfo getRoleInfo() {
    // With no realRole, the main object must be a RoleInfo, or the cast throws ClassCastException.
    return this.realRole == null ? ((RoleInfo) this.getMainObj()) : this.realRole;
  }

  @Override
  protected FactoryContainer load() {
    Map<String, Object> attrs = new HashMap<String, Object>();
    // The attributes map exposes this container under the key "pageContainer" to the factory
    // loading for type "role".
    attrs.put("pageContainer", this);
    return this.loadFactoryContainer(TYPE, attrs);
  }

  @Override
  public Digester getDigester() {
    return digester;
  }

}
