package com.solrifen.emap.base.util.invoke;

/**
 * 删除服务
 *  
 */
public interface IDeleteService {
	
	/**
	 * All three operations identify the record by the same wid.
	 */
	public boolean check(String wid);
	
	public int delete(String wid);
	
	public boolean deleteRellback(String wid);

}
