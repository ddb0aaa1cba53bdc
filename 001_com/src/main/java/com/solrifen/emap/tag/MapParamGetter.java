/*
 * Supplies a Map argument: an empty map when the tag has no parameter string, otherwise that
 * string parsed by StringTool.string2Map with ';' and ':' as separators.
 */
package com.solrifen.emap.tag;

import java.util.Collections;

import javax.servlet.jsp.PageContext;

import self.micromagic.util.StringTool;

class MapParamGetter implements ParamGetter {

	static final MapParamGetter INSTANCE = new MapParamGetter();

	public Object getParam(PageContext context, String params) {
		return (params == null ? Collections.emptyMap() : StringTool.string2Map(params, ";", ':', true, false, null, null));
	}

}
