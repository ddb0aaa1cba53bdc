package com.solrifen.emap.model2;

/**
 * EMap动作的接口。
 * 
 *
 * @param <T> 动作最终产生的结果类型
 */
public interface IEmapAction<T> {

	/**
	 * 获取这个动作的id。
	 */
	public String getId();

	/**
	 * 获取这个动作对应的Model。
	 */
	public IEmapModel getModel();

	/**
	 * 执行这个动作。
	 *
	 * @param params 需要传给动作的参数（一般是以Map的形式）
	 */
	public T execute(Object... params);

	/**
	 * 判断请求是否有执行这个动作的权限。
	 */
	public boolean hasPermission();

}
