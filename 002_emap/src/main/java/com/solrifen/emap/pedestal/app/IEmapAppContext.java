/*
 * Declares the content of one application: the IEmapApp it belongs to, an optional parent context,
 * a shared FactoryContainer, and lookups by id or as whole arrays for dictionaries, pages, data
 * models, business models, actions and roles. Actions can also be found through findAction, by id
 * alone or by a class plus an id. It also covers page reloading, building page ids from a module,
 * an id and an operator, the default permission level, and destroy for releasing the content.
 */
package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.auth.PermissionLevel;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.container.ActionContainer;
import com.solrifen.emap.model2.container.BizModelContainer;
import com.solrifen.emap.model2.container.DataModelContainer;
import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.model2.container.RoleContainer;

import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.util.ref.BooleanRef;

public interface IEmapAppContext {

	/**
	 * Fields in an interface are implicitly public static final, and these String constants are
	 * compile-time constants. Callers compile the value into their own code, so changing one means
	 * recompiling every class that uses it.
	 */
	public String DEFAULT_MODULE_NAME = "*default";
	public String CURRENT_APP_DSID = "$APP_DS";

	public String SPRING_CONTEXT_ID = "emap_app_context";
	public String ACTION_CLASS_PREFIX = "actionClass_";

	public String APP_CUSTOM_ETERNA_NAME = "eterna.xml";
	public String APP_CUSTOM_PERMISSION_NAME = "permission.xml";
	public String CN_DIR_NAME = ".properties";

	/**
	 * 获取上下文所属应用
	 */
	public IEmapApp getApp();

	/**
	 * 获取父上下文
	 */
	public IEmapAppContext getParent();

	/**
	 * 获取放在共享容器中的内容
	 */
	public FactoryContainer getShareContainer();

	/**
	 * 获取字典容器
	 */
	public DictionaryContainer getDictionary(String dictionaryId);

	/**
	 * 获取所有字典容器
	 */
	public DictionaryContainer[] getDictionaries();

	/**
	 * 获取指定页面容器
	 */
	public PageContainer getPage(String pageId);

	/**
	 * 重新加载页面
	 */
	public boolean reloadPage(String sourceId, boolean checkLocal);

	/**
	 * 通过模块, id拼接出容器id
	 */
	public String createPageId(String module, String id, String operator);

	/**
	 * 获取所有页面容器. 该方法只能获取本地页面.
	 */
	public PageContainer[] getPages();

	/**
	 * 获取指定数据模型容器
	 */
	public DataModelContainer getDataModel(String modelId);

	/**
	 * 获取指定数据模型容器
	 * 
	 * @param modelId
	 *            模型id
	 * @param operator
	 *            操作信息, 如果不需要, 则可为空
	 * @param checked
	 *            容器是否检查过. 为空时, 初始会进行检查.
	 */
	public DataModelContainer getDataModel(String modelId, String operator, BooleanRef checked);

	/**
	 * 获取所有数据模型容器
	 */
	public DataModelContainer[] getDataModels();

	/**
	 * 获取指定业务模型容器
	 */
	public BizModelContainer getBizModel(String daoId);

	/**
	 * 获取所有业务模型容器
	 */
	public BizModelContainer[] getBizModels();

	/**
	 * 获取指定行为容器
	 */
	public ActionContainer getAction(String id);

	/**
	 * 获取所有行为容器
	 */
	public ActionContainer[] getActions();

	/**
	 * 查找指定资源定义的Action
	 */
	public <T> IEmapAction<T> findAction(Class<?> c, String id);

	/**
	 * 查找指定资源定义的Action
	 */
	public <T> IEmapAction<T> findAction(String id);

	/**
	 * 获取默认权限等级
	 */
	public PermissionLevel getDefaultPermissionLevel();

	/**
	 * 获取指定角色
	 */
	public RoleContainer getDefineRole(String id);

	/**
	 * 获取定义的角色
	 */
	public RoleContainer[] getDefineRoles();

	/**
	 * 获取实现的角色
	 */
	public RoleContainer[] getRealRoles();

	/**
	 * 销毁应用内容
	 */
	public void destroy();
}
