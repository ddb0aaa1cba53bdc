/*
 * The query and update DAOs each create this helper lazily. initialize runs from their initElse,
 * and checkPermissionSub may replace each sub-script they set. fillSubScript runs before each
 * statement they execute, and copyValues loads a source helper's values into a clone's helper.
 */
package com.solrifen.emap.dao;

import self.micromagic.eterna.dao.preparer.PreparerManager;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaFactory;

/**
 * 供辅助Query或Update操作使用的接口.
 */
public interface IDaoHelper
{
	/**
	 * Dao初始化完成后被调用.
	 */
	public void initialize(EternaFactory factory);

	/**
	 * 检查子脚本的权限.
	 */
	public SubScript checkPermissionSub(int index, String subPart, PreparerManager pm);

	/**
	 * 动态的填充子脚本.
	 */
	public void fillSubScript(AppData appData);

	public ConditionManager getConditionManager();
	
	/**
	 * 添加条件配置.
	 * 
	 * @param conf 条件配置信息
	 * @see #getConditionManager()
	 */
	public void addConditionConfig(ConditionConfig conf);

	public void copyValues(IDaoHelper helper);

}
