/*
 * An action-flow node that runs a referenced action through one shared ActionProcessor. Before the
 * run, it can publish a per-node parameter in the request attributes under the node alias, and it
 * puts back the previous attribute afterwards. After the run, it moves the stored result out of
 * appData.maps[3] into a result variable. The action is resolved lazily through an ActionProxy
 * built from the action reference, the app context and the special parameters, so those setters
 * must run before the first getAction or hasPermission call. initialize must run before execution,
 * since it supplies the flow and the all-row variable.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.container.ActionFlowContainer;
import com.solrifen.emap.mvc.ActionProcessor;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.AppDataLogExecute;
import self.micromagic.eterna.model.VarCache;

abstract class AbstractActionNode extends SinglePathNode implements IActionIntervention.ActionWrapper<ActionFlowContainer> {

	protected final static String INTERVENTION_CLASS_PREFIX = "com.solrifen.emap.model2.action.flow.node.Intervention";
	/**
	 * Static, so a single processor instance serves every node of every subclass.
	 */
	private static ActionProcessor processor = new ActionProcessor();

	private boolean multiple;
	private ActionProxy actionProxy;
	private String actionRef;
	/**
	 * Maps an item name to whether that item must exist; it stays null until the first
	 * addSpecialParam call and is handed unchanged to the proxy.
	 */
	private Map<String, Boolean> specialParams;
	protected VarCache.VarInfo allRowVar;
	protected VarCache.VarInfo paramVar;
	protected VarCache.VarInfo resultVar;
	protected String methodName;

	@Override
	public String getNodeType() {
		return "action";
	}

	@Override
	protected void executeNode(AppData appData) throws SQLException, IOException {
		// The multiple flag is written to the log node only when logging is on.
		if (appData.getLogType() > 0) {
			Element node = appData.getCurrentNode();
			if (node != null) {
				node.addAttribute("multiple", Boolean.toString(this.multiple));
			}
		}
		// Only the Boolean.TRUE instance turns focusAll on; null or any other value leaves it
		// false.
		boolean focusAll = this.allRowVar.getValue(appData) == Boolean.TRUE;
		if (this.paramVar != null) {
			String nodeName = this.getAlias();
			Map<String, Object> attrs = appData.getRequestAttributeMap();
			// The prior attribute under this alias is kept so that the finally block can restore
			// it, or remove the key if there was none, even when exec throws.
			Object oldParam = attrs.get(nodeName);
			try {
				Object param = this.paramVar.getValue(appData);
				attrs.put(nodeName, param);
				if (appData.getLogType() > 0) {
					Element nowNode = appData.getCurrentNode();
					if (nowNode != null) {
						Element vNode = nowNode.addElement("var-param");
						AppDataLogExecute.printObject(vNode, param);
					}
				}
				processor.exec(this, this.getIntervention(), appData, focusAll);
			} finally {
				// A null old value counts as absent, so the key is removed rather than set to
				// null.
				if (oldParam == null) {
					attrs.remove(nodeName);
				} else {
					attrs.put(nodeName, oldParam);
				}
			}
		} else {
			processor.exec(this, this.getIntervention(), appData, focusAll);
		}
		if (this.resultVar != null) {
			// The result is removed from maps[3] under the node alias, so it is moved rather than
			// copied; with no result variable it stays in the map.
			Object r = appData.maps[3].remove(this.getAlias());
			ActionFlowImpl.setVarValue(this.resultVar, appData, r, "set-result-var");
		}
	}

	@Override
	public boolean isMultiple() {
		return this.multiple;
	}

	public void setMultiple(boolean b) {
		this.multiple = b;
	}

	@Override
	public boolean needStoreResult() {
		return true;
	}

	protected abstract IActionIntervention getIntervention();

	public void setMethodName(String name) {
		this.methodName = name;
	}

	@Override
	public boolean hasPermission() {
		// Delegates to the resolved action, so this call builds the proxy if it does not exist
		// yet.
		return this.getAction().hasPermission();
	}

	/**
	 * Builds the proxy on first use and caches it; the fourth argument tells the proxy whether a
	 * subclass intervention exists. Later changes to actionRef or specialParams do not reach a
	 * proxy that is already built.
	 */
	private ActionProxy getActionProxy() {
		ActionProxy tmp = this.actionProxy;
		if (tmp == null) {
			IEmapApp app = this.actionFlow.container.getApp();
			tmp = new ActionProxy(this.actionRef, app.getAppContext(), this.getIntervention() != null, this.specialParams);
			tmp.init();
			this.actionProxy = tmp;
		}
		return tmp;
	}

	@Override
	public <A> IEmapAction<A> getAction() {
		return this.getActionProxy().getAction();
	}

	@Override
	public <A> IEmapAction<A> getAction(Class<?> type) {
		return this.getActionProxy().getAction(type);
	}

	public void setActionRef(String actionRef) {
		this.actionRef = actionRef;
	}

	/**
	 * A repeated item name overwrites the earlier mustExists flag.
	 */
	public void addSpecialParam(String itemName, boolean mustExists) {
		if (this.specialParams == null) {
			this.specialParams = new HashMap<String, Boolean>();
		}
		this.specialParams.put(itemName, mustExists ? Boolean.TRUE : Boolean.FALSE);
	}

	@Override
	public ActionFlowContainer getBinder() {
		return this.actionFlow.container;
	}

	@Override
	public void initialize(ActionFlowImpl flow, List<VarCache.VarInfo> initVars) {
		super.initialize(flow, initVars);
		// executeNode reads allRowVar without a null check, so it has to be set here before any
		// execution.
		this.allRowVar = flow.getAllRowVar();
	}

}
