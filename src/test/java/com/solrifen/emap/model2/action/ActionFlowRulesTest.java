/*
 * Checks the action-flow rules and the node intervention hook outside any app config. The first
 * test loads the common and flow rule sets with the common config into a Digester, parses an
 * inline flow into a bare factory, and inspects the resulting nodes. The second test gives a flow
 * a container built from an empty config for the demo app. It then checks that an intervention
 * made by method name calls Handler.handle with the given DaoParam and returns its result.
 */
package com.solrifen.emap.model2.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.container.ActionFlowContainer;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.digester2.Digester;
import self.micromagic.eterna.share.EternaFactoryImpl;
import self.micromagic.util.ResManager;
import self.micromagic.util.Utility;

/**
 * The action flow rules (actionFlow_rules.res over common_rules.res) and the node intervention snippets
 * (nodeIntervention.res), which no demo config uses.
 */
public class ActionFlowRulesTest {

	@Test
	public void flowRulesMakeTheFlowAndItsNodes() throws Exception {
		Properties config = new Properties();
		Utility.loadProperties(config, IEmapModel.class.getResourceAsStream("common_config.properties"));
		ResManager common = new ResManager();
		common.load(IEmapModel.class.getResourceAsStream("common_rules.res"));
		ResManager rules = new ResManager();
		rules.load(IEmapModel.class.getResourceAsStream("actionFlow_rules.res"));
		// The common rules come first in the array and the flow rules second.
		Digester d = new Digester(new ResManager[]{common, rules}, config);
		EternaFactoryImpl f = new EternaFactoryImpl(null, null);
		// The flow has four nodes. The gateway returns to "first" when $x is null and otherwise
		// goes to "end".
		d.parse(DocumentHelper.parseText("<actionFlow name='demoFlow' begin='first' displayRef='model:T_X'>"
				+ "<action alias='first' ref='model:T_X.query' multiple='true' method='m'>"
				+ "<special-param name='ID' mustExists='true'/><next node='second'/></action>"
				+ "<assign alias='second'><expression>$x = 1</expression><next node='third'/></assign>"
				+ "<spring alias='third' bean='b' method='m'><param name='a' value='$x'/><next node='gw'/></spring>"
				+ "<gateway alias='gw'><next node='first' order='1' expr='$x == null'/><next node='end' order='2'/></gateway>"
				+ "</actionFlow>").getRootElement(), f, null, "test");
		ActionFlowImpl flow = (ActionFlowImpl) f.createObject("demoFlow");
		assertEquals("demoFlow", flow.getName());
		assertEquals("action", flow.getNode("first", null).getNodeType());
		assertEquals("gateway", flow.getNode("gw", null).getNodeType());
		assertEquals("third", flow.getNode("third", null).getAlias());
		// "end" is only a target of the gateway and is never defined as a node, so looking it up
		// returns null.
		assertEquals(null, flow.getNode("end", null));
	}

	@Test
	public void nodeInterventionCallsTheMethodOfTheFlowsInterventionObject() throws Exception {
		EmapServer.start();
		ActionFlowImpl flow = new ActionFlowImpl();
		// The container is assigned directly because no demo config defines a flow.
		flow.container = new ActionFlowContainer(ContainerManager.createResource(
				"cp:/com/solrifen/emap/model2/empty_conf.xml"), null, AppManager.getInstance().getApp("demo"));
		DaoParam param = new DaoParam();
		Handler h = new Handler();
		// The intervention is built from the method name "handle" and the object h, using this
		// flow.
		IActionIntervention i = ActionFlowImpl.RefActionNode.makeIntervention("handle", flow, h);
		assertEquals("handled", i.interveneExecute(param, null));
		// The DaoParam passed in must reach the handler as the same object.
		assertSame(param, h.param);
	}

	public static class Handler {
		public DaoParam param;

		/**
		 * The result of this method is what interveneExecute returns.
		 */
		public Object handle(DaoParam param, IActionIntervention.ActionWrapper<?> wrapper) {
			this.param = param;
			return "handled";
		}
	}
}
