package com.solrifen.emap.biz.ws;

import com.solrifen.emap.biz.ws.ptype.ResultDocEnv;

import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * 参数类型描述
 * 
 */
@SuppressWarnings("rawtypes")
public interface ITypeDesc {

	/**
	 * 获取类型名称
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * 获取类型名称对应的java类型
	 * 
	 * @param <T>
	 * @return
	 */
	public <T> Class<T> getJavaType();

	/**
	 * 添加接口的参数
	 * 
	 * @param param
	 *            参数数值
	 * @param method
	 *            API配置节点
	 * @param name
	 *            参数名
	 * @param typeNs
	 *            xmlns:xsi对应的命名空间
	 * @return API配置节点中需要的子节点
	 */
	public Element convertTo(Object param, Element method, String name,
			Namespace typeNs);

	/**
	 * 解析参数数据
	 * 
	 * @param data
	 * @param env
	 * @return
	 */
	public Object parseFrom(Element data, ResultDocEnv env);

	/**
	 * 将参数转换为JSON对象
	 * 
	 * @param paramData
	 * @return
	 */
	public Object convertToJSON(Object paramData);

	/**
	 * 将参数JSON对象转换为对应的Java对象
	 * 
	 * @param value
	 * @return
	 */
	public Object parseFromJSON(Object value);

}
