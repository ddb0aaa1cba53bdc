/*
 * Presents an existing model under a new name for use inside an action: the constructor copies the
 * base model's attributes and wraps each of its items in a CustomItem with the same name. After
 * initialize has run, getFactory looks up the base model again through the stored reference name
 * and returns that model's factory instead of the one it was built with.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.model2.CustomItem;
import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.impl.AbstractModel;

import self.micromagic.eterna.share.EternaFactory;

/**
 * 动作中使用的模型外观, 以CustomItem包装原模型的各个项,
 * 并复制原模型的属性.
 */
class ActionModelFacade extends AbstractModel {
	/**
	 * 原来动作的模型的引用名.
	 */
	private final String baseRef;

	public ActionModelFacade(String modelName, IEmapModel base,
			EternaFactory factory, String baseRef) {
		super(modelName);
		this.baseRef = baseRef;
		this.factory = factory;
		if (base != null) {
			for (String n : base.getAttributeNames()) {
				attrs.setAttribute(n, base.getAttribute(n));
			}
			for (IEmapItem item : base) {
				this.addItem(new CustomItem(
						item.getName(), item));
			}
		}
	}

	private boolean initialized;

	/**
	 * 返回EternaFactory.
	 * 初始化前为当前的EternaFactory, 初始化后为baseRef对应的模型所属EternaFactory.
	 */
	@Override
	public EternaFactory getFactory() {
		// The base model is looked up again on every call after initialization; the result is not
		// cached.
		if (initialized) {
			IEmapModel baseModel = (IEmapModel) factory.createObject(baseRef);
			return baseModel.getFactory();
		}
		return super.getFactory();
	}

	@Override
	public boolean initialize(EternaFactory factory) {
		initialized = true;
		return super.initialize(factory);
	}

}
