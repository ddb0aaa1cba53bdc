/*
 * Applies the inherited parse rule to a configuration node only when the node's "used" attribute
 * converts to true. Any other node is skipped, and false is returned without running the parent
 * rule.
 */
package com.solrifen.emap.biz.ws;

import org.dom4j.Element;

import self.micromagic.eterna.digester2.Digester;
import self.micromagic.eterna.digester2.ParseRule;
import self.micromagic.util.converter.BooleanConverter;

/**
 * API方法的容器规则
 * 
 */
public class MethodParseRule extends ParseRule {

	private static final String USE_FLAG = "used";

	public MethodParseRule(Digester digester) {
		super(digester);
	}

	@Override
	public boolean doRule(Element node) {
		boolean used = BooleanConverter.toBoolean(node.attributeValue(USE_FLAG));
		if (used) {
			return super.doRule(node);
		} else {
			return false;
		}
	}

}
