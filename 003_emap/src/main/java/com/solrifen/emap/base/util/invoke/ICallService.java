package com.solrifen.emap.base.util.invoke;

/**
 * 服务间调用接口
 *
 */
public interface ICallService {
	/**
	 * Bean name constant. Interface fields are implicitly public static final.
	 */
	static final String BEANID = "ICallService";
	public Object invoke(String methodName,String beanName,String[] parameterName,Object[] args);
}
