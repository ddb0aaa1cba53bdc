/*
 * A model whose item list can be changed; given a base model, it copies every model attribute and
 * wraps each base item in a CustomItem of the same name, so later item edits do not change the
 * base. The add and remove overrides only call AbstractModel.
 */
package com.solrifen.emap.model2;

import com.solrifen.emap.model2.impl.AbstractModel;

/**
 * 客户化模型。
 * 
 */
public class CustomModel
		extends AbstractModel
{

	/**
	 * 创建一个model的创建类。
	 * @param modelName model的名称
	 */
	public CustomModel(String modelName) {
		this(modelName, null);
	}

	/**
	 * 创建一个客户化model。
	 * @param modelName 客户化model的新名称
	 * @param base 客户化model所基于的原模型
	 */
	public CustomModel(String modelName, IEmapModel base) {
		super(modelName);
		if (base != null) {
			for (String n : base.getAttributeNames()) {
				this.attrs.setAttribute(n, base.getAttribute(n));
			}
			for (IEmapItem item : base) {
				this.addItem(new CustomItem(item.getName(), item));
			}
		}
	}

	public void addItem(IEmapItem item) {
		super.addItem(item);
	}

	public void addItem(IEmapItem item, int index) {
		super.addItem(item, index);
	}

	public void removeItem(String name) {
		super.removeItem(name);
	}

	public void removeItem(int index) {
		super.removeItem(index);
	}

}
