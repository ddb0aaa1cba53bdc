package com.solrifen.emap.model2;

import com.solrifen.emap.auth.PermissionLevel;
import com.solrifen.emap.model2.action.IActionIntervention;
import com.solrifen.emap.model2.container.PageContainer;

import java.util.Map;

/**
 * EMap页面的接口。
 * 
 */
public interface IEmapPage {

	/**
	 * container对应的标志
	 */
	public static final String CONTAINER_FLAG = "pageContainer";

	/**
	 * 获取页面干预类对象。
	 */
	public IPageIntervention getIntervention();

	/**
	 * 获取页面的容器。
	 */
	public PageContainer getContainer();

	/**
	 * 获取页面的名称。
	 */
	public String getName();

	/**
	 * 获取页面的描述。
	 */
	public String getDesc();

	/**
	 * 获取页面需要的权限。
	 */
	public PermissionLevel getPermissionLevel();

	/**
	 * 获取页面的版本号。
	 */
	public long getVersion();

	/**
	 * 指示这个页面是否需要放到导航菜单里。
	 */
	public boolean isMenu();

	/**
	 * 获取页面转向的位置。
	 */
	public String getForwardPath();

	/**
	 * 指示请求页面时是否需要所有的请求参数。
	 */
	public boolean needAllReqParam();

	/**
	 * 获取设置的参数。
	 */
	public Map<String, Object> getParams();

	/**
	 * 获取页面的链接。
	 */
	public String[] getLinks();

	/**
	 * 获取页面的所有提交动作。
	 */
	public Action[] getActions();

	/**
	 * 获取页面使用的model。
	 */
	public Model[] getModels();

	/**
	 * 获取指定名称的动作。
	 *
	 * @param name 要获取的动作名称
	 */
	public Action getAction(String name);

	/**
	 * 获取路由的设置。
	 */
	public Map<String, String> getRoutes();

	/**
	 * 页面使用的model。
	 */
	public static interface Model {

		/**
		 * 获取model在页面的别名。
		 */
		public String getAlias();

		/**
		 * 获取model。
		 */
		public IEmapModel getModel();
	}

	/**
	 * 页面动作的包装。
	 */
	public static interface Action
			extends IActionIntervention.ActionWrapper<IEmapPage> {

		/**
		 * 返回页面所使用的JSON配置的路径。
		 */
		public String getPath();
	}

}
