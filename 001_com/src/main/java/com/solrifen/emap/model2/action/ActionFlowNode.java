/*
 * Base of action-flow nodes. initialize links a node to its flow and builds a full name of the
 * form appName/flowName/alias, so the alias must be set before initialize. Subclasses supply the
 * node type, an execute that returns the next node, and the registration of successors.
 */
package com.solrifen.emap.model2.action;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.VarCache;

abstract class ActionFlowNode {
	
	protected String alias;
	protected ActionFlowImpl actionFlow;
	protected String fullName;

	/**
	 * initialize(动作流初始化方法)
	 */
	public void initialize(ActionFlowImpl flow, List<VarCache.VarInfo> initVars) {
		this.actionFlow = flow;
		this.fullName = (flow.container.getAppName() + "/" 
				+ flow.getName() + "/" + this.alias);
	}

	public abstract String getNodeType();

	public abstract ActionFlowNode execute(AppData appData)
			throws SQLException, IOException;

	public abstract void addNextNodeName(String nextName,
			int actionResultValue, String actionResultItem);

	public String getAlias() {
		return this.alias;
	}

	public void setAlias(String name) {
		this.alias = name;
	}

	public boolean hasPermission() {
		// Defaults to no permission; action nodes override this by asking their resolved action.
		return false;
	}

}
