/*
 * An entity reference that can be pointed at an already built entity and that produces copied
 * items whose column names carry a table alias. getEntity prefers the entity given to setUseEntity
 * over the one the superclass resolves from the factory. addItem forwards to the model set by
 * setBaseModel, so that setter must run first.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.model2.IEmapItem;

import self.micromagic.eterna.dao.Entity;
import self.micromagic.eterna.dao.EntityItem;
import self.micromagic.eterna.dao.impl.EntityImpl;
import self.micromagic.eterna.dao.impl.EntityRefImpl;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.TypeManager;

public class ModelRef extends EntityRefImpl implements EntityImpl.ItemGenerator {
	   private EntityImpl model;
	   private Entity useEntity;

	   public Entity getEntity(EternaFactory factory) throws EternaException {
	      return this.useEntity != null ? this.useEntity : super.getEntity(factory);
	   }

	/**
	 * Starts a fresh ItemImpl with the new name and the type name for -1, then create() and
	 * merge(base) take over base's settings before the column name is qualified with tableAlias.
	 */
	public EntityItem create(String newName, EntityItem base, String tableAlias) {
	      ItemImpl tmp = new ItemImpl();
	      tmp.setName(newName);
	      tmp.setTypeName(TypeManager.getTypeName(-1));
	      tmp = (ItemImpl)tmp.create();
	      tmp.merge(base);
	      String colName = tmp.getColumnName();
	      String newColName = EntityImpl.getColumnNameWithTableAlias(tableAlias, colName);
	      // setColumnName runs only when the helper returned a different String object than the
	      // current column name.
	      if (newColName != colName) {
	         tmp.setColumnName(newColName);
	      }
	      
	      return tmp;
	   }

	   public void setModelName(String name) {
	      this.setEntityName(name);
	   }

	   public void setUseEntity(Entity base) {
	      this.useEntity = base;
	   }

	   public void setBaseModel(EntityImpl model) {
	      this.model = model;
	   }

	   public void addItem(IEmapItem item) {
	      this.model.addItem(item);
	   }
}
