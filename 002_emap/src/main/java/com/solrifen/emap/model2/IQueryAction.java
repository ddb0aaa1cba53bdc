package com.solrifen.emap.model2;

import com.solrifen.emap.dao.DaoParam;

import java.util.Map;

/**
 * 数据库查询的接口。
 * 
 *
 * @param <T> 查询结果的行类型
 */
public interface IQueryAction<T>
		extends IDaoAction, IEmapAction<QueryResult<T>> {

	/**
	 * 查询数据时分页的最大大小
	 */
	public static final int MAX_PAGE_SIZE = 1000;

	/**
	 * 获取结果的Model。
	 */
	public IEmapModel getResultModel();

	/**
	 * 获取条件的Model。
	 */
	public IEmapModel getConditionModel();

	/**
	 * 执行一个查询。
	 *
	 * @param param 查询条件的参数
	 */
	public QueryResult<T> executeQuery(Map<String, ?> param);

	/**
	 * 执行一个查询。
	 *
	 * @param param 查询的参数
	 */
	public QueryResult<T> executeQuery(DaoParam param);

	/**
	 * 执行一个查询总条数的语句。
	 * 为了速度可能只返回一个大体的数字。
	 *
	 * @param param 查询记录总数的参数
	 *
	 * @return 返回记录条数，只保证在long类型范围内大体准确，如果解析失败，返回-1L
	 */
	public long totalCount(Map<String, ?> param);

	/**
	 * 执行一个查询总条数的语句。
	 * 为了速度可能只返回一个大体的数字。
	 *
	 * @param param 查询记录总数的参数
	 *
	 * @return 返回记录条数，只保证在long类型范围内大体准确，如果解析失败，返回-1L
	 */
	public long totalCount(DaoParam param);

}
