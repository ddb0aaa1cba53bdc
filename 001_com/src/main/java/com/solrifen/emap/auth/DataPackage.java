/*
 * Holds a data permission package: an id plus a map of DataInfo entries; a null map is replaced by
 * an empty HashMap, so getDataInfos never returns null.
 */
package com.solrifen.emap.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据权限包信息.
 *
 */
public class DataPackage {

	/**
	 * 数据权限包的id.
	 */
	private final String id;

	/**
	 * 权限包中附带的所有数据权限.
	 */
	private final Map<DataInfo, DataInfo> datas;

	public DataPackage(String id, Map<DataInfo, DataInfo> datas) {
		this.id = id;
		this.datas = datas == null ? new HashMap<DataInfo, DataInfo>() : datas;
	}

	public String getId() {
		return this.id;
	}

	public Map<DataInfo, DataInfo> getDataInfos() {
		return this.datas;
	}

}
