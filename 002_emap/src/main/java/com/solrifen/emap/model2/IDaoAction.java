package com.solrifen.emap.model2;

/**
 * 数据库操作的公共接口。
 * 
 */
public interface IDaoAction {

	/**
	 * 获取这个动作对应的Model。
	 */
	public IEmapModel getConditionModel();

	/**
	 * 获取这个动作是否是查询。
	 */
	public boolean isQuery();

}
