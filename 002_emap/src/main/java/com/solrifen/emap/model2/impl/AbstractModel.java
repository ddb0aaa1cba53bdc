/*
 * A named model with attributes, an ordered item list and an index from item name to list
 * position. Each add or remove updates items and then renumbers itemIndex from the changed
 * position, so lookups by name stay in line with the list. Iteration is read-only, and only the
 * first non-null factory given to initialize is kept.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.model2.IEmapModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.share.AttributeManager;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

/**
 * 默认的IEmapModel实现类.
 */
public class AbstractModel implements IEmapModel {
  
  protected EternaFactory factory;
  private final String name;
  protected AttributeManager attrs = new AttributeManager();
  protected List<IEmapItem> items = new ArrayList<IEmapItem>();
  protected Map<String, Integer> itemIndex = new HashMap<String, Integer>();
  
  public AbstractModel(String modelName) {
    this.name = modelName;
  }

  public boolean initialize(EternaFactory factory) throws EternaException {
    // Later calls keep the first non-null factory.
    if (this.factory == null) {
      this.factory = factory;
    }
    return false;
  }
  
  public EternaFactory getFactory() throws EternaException {
    return this.factory;
  }

  public String getName() throws EternaException {
    return this.name;
  }

  public Object getAttribute(String name) throws EternaException {
    return this.attrs.getAttribute(name);
  }

  public String[] getAttributeNames() throws EternaException {
    return this.attrs.getAttributeNames();
  }
  
  public void setAttribute(String name, Object value) {
    this.attrs.setAttribute(name, value);
  }

  public String getOrder() throws EternaException {
    // TODO 设置Model的排序方式
    return null;
  }

  /**
   * Inserting or removing shifts every later item by one place, so their index entries are
   * rewritten from begin to the end.
   */
  private void resetItemIndex(int begin) {
    int count = this.getItemCount();
    for (int i = begin; i < count; i++) {
      String itemName = this.items.get(i).getName();
      this.itemIndex.put(itemName, Integer.valueOf(i));
    }
  }

  /**
   * 在最后添加Item项目.
   */
  protected void addItem(IEmapItem item) {
    this.addItem(item, -1);
  }

  /**
   * 添加Item项目到指定的位置.
   */
  protected void addItem(IEmapItem item, int index) {
    String itemName = item.getName();
    if (this.itemIndex.containsKey(itemName)) {
      throw new EternaException("The item [" + itemName + "] has exists in model [" + this.getName() + "].");
    }
    if ((index < 0) || (index >= this.getItemCount())) {
      this.itemIndex.put(itemName, Integer.valueOf(this.items.size()));
      this.items.add(item);
    } else {
      this.items.add(index, item);
      this.resetItemIndex(index);
    }
  }

  /**
   * 删除Item.
   */
  protected void removeItem(String name) {
    // The entry is removed from both the list and the index, then the items that followed are
    // renumbered down by one.
    Integer i = this.itemIndex.get(name);
    if (i == null) {
      throw new EternaException("Not found item [" + name + "] in model [" + this.getName() + "].");
    }
    int index = i.intValue();
    this.items.remove(index);
    this.itemIndex.remove(name);
    this.resetItemIndex(index);
  }

  /**
   * 删除Item.
   */
  protected void removeItem(int index) {
    if ((index < 0) || (index >= this.getItemCount())) {
      throw new EternaException("Not found item at index [" + index + "] in model [" + this.getName() + "].");
    }
    IEmapItem item = this.items.remove(index);
    this.itemIndex.remove(item.getName());
    this.resetItemIndex(index);
  }

  public int getItemCount() throws EternaException {
    return this.items.size();
  }

  public IEmapItem getItem(String name) throws EternaException {
    Integer i = this.itemIndex.get(name);
    if (i == null) {
      throw new EternaException("Not found item [" + name + "] in model [" + this.getName() + "].");
    }
    return this.items.get(i.intValue());
  }

  public IEmapItem getItem(int index) throws EternaException {
    if ((index < 0) || (index >= this.getItemCount())) {
      throw new EternaException("Not found item at index [" + index + "] in model [" + this.getName() + "].");
    }
    return this.items.get(index);
  }

  public Iterator<IEmapItem> getItemIterator() throws EternaException {
    // The iterator works over an unmodifiable view, so calling remove on it throws
    // UnsupportedOperationException.
    return Collections.unmodifiableList(this.items).iterator();
  }
  
  public Iterator<IEmapItem> iterator() {
    return this.getItemIterator();
  }
}
