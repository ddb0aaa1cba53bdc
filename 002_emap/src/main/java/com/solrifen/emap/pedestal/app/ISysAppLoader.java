package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.pedestal.core.SysAppConfig;

/**
 * 系统特殊应用加载接口. 用于自定义初始化顺序, 以及内部实体属性读取. 此接口实现类, 须为无参构造方法.
 */
public interface ISysAppLoader {

	/**
	 * 应用初始化
	 */
	public void init(SysAppConfig config);

	/**
	 * 应用销毁
	 */
	public void destroy(SysAppConfig config);
}
