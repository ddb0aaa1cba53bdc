/*
 * Abstract serializable base for beans keyed by a string business identifier exposed through
 * getWid and setWid.
 */
package com.solrifen.emap.base.util.bean;

import java.io.Serializable;

public abstract class BaseBean implements Serializable {

	/**
	 * 序列化id
	 */
	private static final long serialVersionUID = -2113588236985817240L;

	/**
	 * 获取业务逻辑主键
	 *
	 * @return 业务逻辑主键
	 *
	 */
	public abstract String getWid();

	/**
	 * 设置业务逻辑主键
	 *
	 */
	public abstract void setWid(String wid);

}
