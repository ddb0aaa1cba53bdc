/*
 * Base for DAO-backed actions. init resolves a display or parameter model once through the
 * EternaFactory to fix the permission flag and the app context. getModel and getConditionModel
 * later look models up in the container passed to setContainer. The display reference takes
 * precedence over the parameter reference in both places, and its presence alone makes the action
 * a query. The varargs execute converts a single argument into a DaoParam and hands it to the
 * subclass's execute(DaoParam).
 */
package com.solrifen.emap.dao;

import com.solrifen.emap.model2.IDaoAction;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.action.BaseAction;
import com.solrifen.emap.model2.container.BaseContainer;
import com.solrifen.emap.model2.container.DataModelContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppContext;

import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.StringTool;

/**
 * 通用Action。
 */
public abstract class AbstractDaoAction<T> implements IEmapAction<T>, IDaoAction {

	/**
	 * action的名称。
	 */
	private String name;

	/**
	 * query对象的引用名称。
	 */
	private String displayRef;
	/**
	 * 参数model的引用名称。
	 */
	private String paramRef;
	/**
	 * 是否具有权限的标志。
	 */
	private boolean permissionFlag;
	/**
	 * app的上下文。
	 */
	private IEmapAppContext context;
	/**
	 *  模块的容器。
	 */
	private BaseContainer container;

	public void init(String name, String desplayRef, String paramRef, EternaFactory factory) {
		this.name = name;
		this.displayRef = desplayRef;
		this.paramRef = paramRef;
		IEmapModel model = null;
		if (! StringTool.isEmpty(desplayRef)) {
			model = (IEmapModel) factory.createObject(desplayRef);
		} else if (! StringTool.isEmpty(paramRef)) {
			model = (IEmapModel) factory.createObject(paramRef);
		}
		if (model != null) {
			DataModelContainer container = (DataModelContainer) model.getAttribute("_mainDataModel");
			// The flag is fixed here at init time. It stays false when neither reference is set or
			// when the model has no main data model container.
			this.permissionFlag = container == null ? false : container.hasPermission();
		}
		// The app is read from the factory container's '_app' attribute, and its context is kept
		// for getAppContext.
		IEmapApp app = (IEmapApp) factory.getFactoryContainer().getAttribute("_app");
		this.context = app.getAppContext();
	}

	public void setContainer(BaseContainer container) {
		this.container = container;
	}

	public IEmapAppContext getAppContext() {
		return this.context;
	}
	/**
	 * 获取action的名称。
	 */
	@Override
	public String getId() {
		return this.name;
	}
	/**
	 * 判断该用户是否有权限使用这个Action。
	 */
	@Override
	public boolean hasPermission() {
		return this.permissionFlag;
	}

	@Override
	public IEmapModel getModel() {
		// Depends on setContainer having been called first, since the lookup goes through the
		// container field rather than the factory used by init.
		IEmapModel model = null;
		if (! StringTool.isEmpty(this.displayRef)) {
			model = (IEmapModel) this.container.getObject(this.displayRef);
		} else if (! StringTool.isEmpty(this.paramRef)) {
			model = (IEmapModel) this.container.getObject(this.paramRef);
		}
		return model;
	}

	@Override
	public IEmapModel getConditionModel() {
		return StringTool.isEmpty(this.paramRef) ? null : (IEmapModel) this.container.getObject(this.paramRef);
	}
	@Override
	public boolean isQuery() {
		return !StringTool.isEmpty(this.displayRef);
	}

	@Override
	public T execute(Object... params) {
		// Only exactly one argument is accepted. Zero arguments, several arguments or a null array
		// yield null without calling the subclass. The action's id goes along to makeDaoParam.
		if (params != null && params.length == 1) {
			return this.execute(BaseAction.makeDaoParam(params[0], this.getId()));
		}
		return null;
	}
	/**
	 * 以给定的DaoParam执行此action。
	 */
	public abstract T execute(DaoParam daoParam);
}
