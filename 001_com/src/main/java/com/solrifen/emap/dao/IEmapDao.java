package com.solrifen.emap.dao;

import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.EntityRef;

/**
 * 用于扩展EternaDao对象的接口.
 */
public interface IEmapDao
		extends Dao
{
	/**
	 * The implementations shown create the helper on first call and reuse it afterwards.
	 */
	public IDaoHelper getDaoHelper();

	/**
	 * 添加条件配置.
	 * 
	 * @param conf 条件配置信息
	 * @see #getDaoHelper()
	 * @see IDaoHelper#addConditionConfig(ConditionConfig)
	 * @see ConditionManager
	 */
	public void addConditionConfig(ConditionConfig conf);

	/**
	 * 设置属性值.
	 *
	 * @param name     属性的名称
	 * @param newValue 属性的值
	 * @return 返回属性名称对应的原始值
	 */
	public Object setAttribute(String name, Object newValue);

	/**
	 * 添加一个EntityRef.
	 */
	public void addEntityRef(EntityRef ref);

}
