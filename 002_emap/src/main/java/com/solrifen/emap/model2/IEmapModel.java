/*
 * Describes a model: an Entity whose items can be iterated or fetched by name or position, plus
 * the attribute keys under which model settings such as table name, type, query order, row
 * permission and caption are stored. CustomModel copies these attributes by name when it is built
 * from another model.
 */
package com.solrifen.emap.model2;

import java.util.Iterator;

import self.micromagic.eterna.dao.Entity;
import self.micromagic.eterna.share.EternaException;

/**
 * EMap模型的基础接口。
 * 
 *
 */
public interface IEmapModel
		extends Entity, Iterable<IEmapItem> {

	/**
	 * model对应的标志
	 */
	public static final String MODEL_FLAG = "_model";

	/**
	 * 主数据模型的标志
	 */
	public static final String MAIN_DATA_MODEL_FLAG = "_mainDataModel";

	/**
	 * 表名称，对应数据库中的表名称
	 */
	public static final String TABLE_NAME_FLAG = "_tableName";

	/**
	 * 数据类型
	 */
	public static final String TYPE_FLAG = "_type";

	/**
	 * 视图模式对应的typeValue。
	 */
	public static final String VIEW_TYPE = "view";

	/**
	 * 查询排序，对查询结果集做排序
	 */
	public static final String QUERY_ORDER_FLAG = "_queryOrder";

	/**
	 * 行数据权限，查询结果集的行数据权限
	 */
	public static final String ROW_PERMISSION_FLAG = "_rowPermission";

	/**
	 * model的分类标签。
	 */
	public static final String DATA_INFO_FLAG = "_dataInfo";

	/**
	 * 是否查询不到不显示
	 */
	public static final String SEARCH_FLAG = "_search";

	/**
	 * 搜索弹窗的名称。
	 */
	public static final String SEARCH_MODEL_FLAG = "_searchModel";

	/**
	 * model的标题。
	 */
	public static final String CAPTION_FLAG = "caption";

	/**
	 * Looks up one item by its name, the same name CustomModel keeps when it wraps base items.
	 */
	public IEmapItem getItem(String name)
			throws EternaException;

	public IEmapItem getItem(int index)
			throws EternaException;

	public Iterator<IEmapItem> getItemIterator()
			throws EternaException;

}
