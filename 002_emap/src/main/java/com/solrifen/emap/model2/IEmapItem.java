package com.solrifen.emap.model2;

import self.micromagic.eterna.dao.EntityItem;

/**
 * EMap项目的基础接口。
 * 
 */
public interface IEmapItem
		extends EntityItem
{

	// 程序中保留的名称前缀.
	public static final String WEB_PREFIX = "web.";

	// 是否是主键.
	public static final String ISKEY_NAME = "isKey";

	// 是否需要控制权限
	public static final String NEED_SECURITY = "needSecurity";

	// 是否是必填项.
	public static final String REQUIRED_NAME = WEB_PREFIX + "required";

	// 项目在数据库中的空间大小.
	public static final String DATA_SIZE_NAME = WEB_PREFIX + "dataSize";

	// 控件类型名称.
	public static final String XTYPE_NAME = WEB_PREFIX + "xtype";

	// 是否为隐藏项.
	public static final String HIDDEN_NAME = WEB_PREFIX + "hidden";

	// 数据显示格式.
	public static final String FORMAT_NAME = WEB_PREFIX + "format";

	// 保留的默认值名称.
	public static final String DEFAULT_VALUE = "defaultValue";

	// 保留的强制使用默认值名称.
	public static final String FORCE_DEFAULT = "forceDefault";

	// 保留的附加数据保存类型名称.
	public static final String STORE_TYPE = "storeType";

	// 字典项配置信息名称.
	public static final String DIC_INFO_NAME = "dicInfo";

	/**
	 * URL属性名称。
	 */
	public static final String URL_NAME = WEB_PREFIX + "url";

	// 保留的外键标题名称.
	public static final String FOREIGN_NAME = "foreignName";

	/**
	 * 获取项目在外键中的标题。
	 * @return 项目在外键中的标题
	 */
	public String getForeignCaption();

	/**
	 * 判断这个项目是否为主键.
	 */
	public boolean isKey();

	/**
	 * 判断这个项目是否需要控制权限.
	 */
	public boolean needSecurity();

	/**
	 * 判断这个项目是否为必填项.
	 */
	public boolean isRequired();

	/**
	 * 获取这个项目在数据库中的空间大小.
	 * @return 这个项目在数据库中的空间大小
	 *              如果没有设置, 或者不支持则返回-1
	 */
	public int getDataSize();

}
