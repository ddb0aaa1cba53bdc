/*
 * Contract for producing the next identifier; each implementation picks the Serializable type it
 * returns.
 */
package com.solrifen.emap.base.util.id;

import java.io.Serializable;

/**
 * 获取下一个值
 */
public interface Id {

	public Serializable nextVal();
}
