/*
 * When a "dicInfo" attribute holding a DicInfo is included, sets "format" to "dicFormat" unless a
 * format is already present, so a configured format wins. DictionaryFormat registers this listener
 * in its static block.
 */
package com.solrifen.emap.biz.platform;

import com.solrifen.emap.base.platform.IAttrListener;

import self.micromagic.eterna.share.AttributeManager;

/**
 * 根据dicInfo属性，来添加format属性.
 */
class DicAttrListener implements IAttrListener {

	public void includeAttr(String name, Object value, AttributeManager attrs) {
		if (value instanceof DicInfo && "dicInfo".equals(name)) {
			if (attrs.getAttribute("format") == null) {
				attrs.setAttribute("format", "dicFormat");
			}
		}
	}

}
