/*
 * Holds one function defined by a page as plain mutable fields: a name, a description, and an
 * actions string that joins several action names with commas.
 */
package com.solrifen.emap.model2.impl;

/**
 * 页面中定义的功能(函数), 用于生成页面的功能权限.
 */
public class PageFunc {

  /**
   * 功能名称.
   */
  private String name;

  /**
   * 功能描述.
   */
  private String desc;

  /**
   * 功能包含的动作, 多个动作名之间用","分隔.
   */
  private String actions;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public String getActions() {
    return actions;
  }

  public void setActions(String actions) {
    this.actions = actions;
  }

}
