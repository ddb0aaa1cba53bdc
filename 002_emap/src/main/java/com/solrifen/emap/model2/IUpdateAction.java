package com.solrifen.emap.model2;

import com.solrifen.emap.dao.DaoParam;

import java.util.Map;

/**
 * 数据库更新的接口。
 * 
 */
public interface IUpdateAction
		extends IDaoAction, IEmapAction<Integer> {

	/**
	 * 获取这个动作对应的Model。
	 */
	public IEmapModel getConditionModel();

	/**
	 * 执行数据库的更新。
	 *
	 * @param param 执行更新的参数
	 */
	public int executeUpdate(Map<String, ?> param);

	/**
	 * 执行数据库的更新。
	 *
	 * @param param 执行更新的参数
	 */
	public int executeUpdate(DaoParam param);

}
