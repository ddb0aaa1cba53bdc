/*
 * Provides an IEmapItem with its own name and caption on top of a base item, passing column name,
 * type, permission set, merge and initialize to that base. Built from a name, column and type, it
 * creates the base through an ItemImpl builder and later sends attribute and caption changes to
 * that builder. Built from an existing item, attributes are copy-on-write: reads go to the base
 * until the first write copies every base attribute into a local AttributeManager. Wrapping
 * another CustomItem takes that item's base and a copy of its overrides, so wrappers do not nest.
 */
package com.solrifen.emap.model2;

import com.solrifen.emap.model2.impl.AbstractItem;
import com.solrifen.emap.model2.impl.ItemImpl;

import self.micromagic.eterna.dao.Entity;
import self.micromagic.eterna.dao.EntityItem;
import self.micromagic.eterna.security.PermissionSet;
import self.micromagic.eterna.share.AttributeManager;
import self.micromagic.eterna.share.EternaException;

/**
 * 客户化项目。
 * 
 */
public class CustomItem
		extends AbstractItem
{

	private final String name;
	private final IEmapItem base;
	/**
	 * Set only by the name/column/type constructor; while non-null, setAttribute and setCaption
	 * write here instead of to attrs.
	 */
	private ItemImpl baseImpl;
	private String caption;
	private AttributeManager attrs;

	/**
	 * 创建一个自定义model的创建项。
	 *
	 * @param name 项名称
	 * @param colName 项对应的列名
	 * @param type 项对应的类型
	 */
	public CustomItem(String name, String colName, String type) {
		baseImpl = new ItemImpl();
		this.name = name;
		baseImpl.setName(name);
		baseImpl.setColumnName(colName);
		baseImpl.setTypeName(type);
		base = (IEmapItem) baseImpl.create();
	}

	/**
	 * 创建一个客户化项目。
	 *
	 * @param newName 客户化项目的新名称
	 * @param base 客户化项目所基于的原项目
	 */
	public CustomItem(String newName, IEmapItem base) {
		if (base instanceof CustomItem) {
			CustomItem tmp = (CustomItem) base;
			if (tmp.attrs != null) {
				this.attrs = new AttributeManager();
				for (String n : tmp.attrs.getAttributeNames()) {
					this.attrs.setAttribute(n, tmp.attrs.getAttribute(n));
				}
			}
			// Unwrapping means lookups go through one wrapper rather than a chain of them.
			this.base = tmp.base;
		} else {
			this.base = base;
		}
		this.name = newName;
		// The caption comes from the item passed in, not the unwrapped base, so a caption changed
		// on a wrapped CustomItem carries over.
		this.caption = base.getCaption();
	}

	public void setAttribute(String name, Object value) {
		if (this.baseImpl != null) {
			this.baseImpl.setAttribute(name, value);
			return;
		}
		this.initAttrs();
		// After the copy, removing a key drops it for good; the base value is not read again.
		if (value == null) {
			this.attrs.removeAttribute(name);
		} else {
			this.attrs.setAttribute(name, value);
		}
	}

	private void initAttrs() {
		if (this.attrs == null) {
			this.attrs = new AttributeManager();
			for (String n : this.base.getAttributeNames()) {
				this.attrs.setAttribute(n, this.base.getAttribute(n));
			}
		}
	}

	public Object getAttribute(String name)
			throws EternaException {
		if (this.attrs == null) {
			return this.base.getAttribute(name);
		}
		return this.attrs.getAttribute(name);
	}

	public String[] getAttributeNames()
			throws EternaException {
		if (this.attrs == null) {
			return this.base.getAttributeNames();
		}
		return this.attrs.getAttributeNames();
	}

	public AttributeManager getAttrManager() {
		this.initAttrs();
		return this.attrs;
	}

	/**
	 * 设置这个项目的标题。
	 */
	public void setCaption(String caption) {
		if (this.baseImpl != null) {
			this.baseImpl.setCaption(caption);
		}
		this.caption = caption;
	}

	/**
	 * 获取这个项目的标题。
	 */
	public String getCaption()
			throws EternaException {
		return this.caption;
	}

	/**
	 * 设置这个项目在外键中设置的标题。
	 */
	public void setForeignCaption(String caption) {
		this.setAttribute(IEmapItem.FOREIGN_NAME, caption);
	}

	public String getForeignCaption() {
		return (String) this.getAttribute(IEmapItem.FOREIGN_NAME);
	}

	public String getName()
			throws EternaException {
		return this.name;
	}

	public String getColumnName()
			throws EternaException {
		return this.base.getColumnName();
	}

	public int getType()
			throws EternaException {
		return this.base.getType();
	}

	public PermissionSet getPermissionSet()
			throws EternaException {
		return this.base.getPermissionSet();
	}

	public void merge(EntityItem other)
			throws EternaException {
		this.base.merge(other);
	}

	public void initialize(Entity entity)
			throws EternaException {
		this.base.initialize(entity);
	}

}
