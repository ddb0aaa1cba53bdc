package com.solrifen.emap.base.core;

import self.micromagic.eterna.model.AppData;

/**
 * 需要初始化的对象
 *
 */
public interface IEmapInitObj {

	/**
	 * 获取这个对象的类ID
	 */
	String getId();

	/**
	 * 初始化的抽象方法
	 *
	 * @param appData 当前data
	 */
	void initialize(AppData appData);

}
