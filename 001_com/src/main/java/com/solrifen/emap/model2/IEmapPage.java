/*
 * Describes a page definition through read-only accessors: its name, description, permission level
 * and version, routing data such as the forward path, route map and parameters, and the actions
 * and models the page exposes. Nested wrapper interfaces pair each action with a path and each
 * model with an alias.
 */
package com.solrifen.emap.model2;

import com.solrifen.emap.auth.PermissionLevel;
import com.solrifen.emap.model2.action.IActionIntervention;
import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.model2.impl.RoleInfo;

import java.util.List;
import java.util.Map;

public interface IEmapPage {
	public final static String VERSION_FLAG = "version";
	public final static String CONTAINER_FLAG = "pageContainer";
	public final static int V2 = 2;
	
	public IPageIntervention getIntervention();
	
	public PageContainer getContainer();
	
	public String getName();
	
	public String getDesc();
	
	public PermissionLevel getPermissionLevel();
	
	/**
	 * 页面的版本号
	 * */
	public int getVersion();
	
	public boolean isMenu();
	
	public String getForwardPath();
	
	public boolean needAllReqParam();
	
	public Map<String, Object> getParams();
	
	/**
	 * 得到页面的所有外链模型名称列表
	 * 
	 * @return
	 */
	public String[] getLinks();
	
	/**
	 * 获取页面的所有 action
	 * @return
	 */
	public Action[] getActions();
	
	/**
	 * 获取页面的所有 model
	 * @return
	 */
	public Model[] getModels();
	
	public Action getAction(String alias);
	
	public List<RoleInfo> getRoles();
	
	public Map<String, String> getRoutes();

	/**
	 * emap action 的接口
	 */
	public interface Action extends IActionIntervention.ActionWrapper<IEmapPage> {
		/**
		 * Actions here are ActionWrapper instances whose type argument is the page itself, and
		 * each adds a path of its own.
		 */
		public String getPath();
	}
	
	/**
	 * emap model 的包装接口
	 */
	public interface Model {
		/**
		 * Alias under which the wrapped model is referenced within the page.
		 */
		public String getAlias();

		public IEmapModel getModel();
	}

}
