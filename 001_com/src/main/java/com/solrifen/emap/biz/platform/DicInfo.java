/*
 * Links a field to a dictionary. It keeps the owning app, the table id and an optional category,
 * and looks the dictionary up again through the app's context on every getCodeMap call.
 */
package com.solrifen.emap.biz.platform;

import com.solrifen.emap.biz.dictionary.CodeEntity;
import com.solrifen.emap.pedestal.app.DictionaryContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.Map;

/**
 * 字段所使用的字典的描述信息.
 */
public class DicInfo {

	/**
	 * 定义字典的应用.
	 */
	private final IEmapApp app;

	/**
	 * 字典表的标识.
	 */
	private final String dicTable;

	/**
	 * 字典的分类, 可以为null.
	 */
	private final String dicType;

	public DicInfo(IEmapApp app, String dicTable, String dicType) {
		this.app = app;
		this.dicTable = dicTable;
		this.dicType = dicType;
	}

	public String getDicTable() {
		return this.dicTable;
	}

	public String getDicType() {
		return this.dicType;
	}

	/**
	 * 获取字典的数据, 键为字典项的键值.
	 * 应用中(包括其父应用)没有此字典时返回null.
	 */
	public Map<String, CodeEntity> getCodeMap() {
		if (this.app == null) {
			return null;
		}
		DictionaryContainer container = this.app.getAppContext().getDictionary(this.dicTable);
		// A table the app context does not know gives null; a null dicType is passed on unchanged,
		// with false as the second argument.
		return container == null ? null : container.get(this.dicType, false);
	}

}
