/*
 * Turns incoming values into GUIDs. Empty or null input gets a fresh random GUID. Input of 20 or
 * more characters is passed through unchanged, and so is any non-empty input when onlyEmpty is
 * set. Shorter input is replaced by a GUID that is cached per value in the current AppData, so the
 * same short key always maps to the same GUID there.
 */
package com.solrifen.emap.biz.platform;

import com.solrifen.emap.base.util.GuidUtil;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.AbstractPreparerCreater;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.BooleanConverter;

/**
 * 创建GUID的Preparer
 */
public class CheckGuidPreparer extends AbstractPreparerCreater {

	/**
	 * 是否只对空值生成GUID
	 */
	private boolean onlyEmpty;

	/**
	 * 初始化, 读取onlyEmpty属性
	 */
	public boolean initialize(EternaFactory factory) throws EternaException {
		if (super.initialize(factory)) {
			return true;
		}

		this.onlyEmpty = BooleanConverter.toBoolean(this.getAttribute("onlyEmpty"));
		return false;
	}

	private static final String GUID_CACHE = "emap.guid.cache";

	public Object convertValue(String value) throws EternaException {
		if (StringTool.isEmpty(value)) {
			return GuidUtil.getRandomGuid();
		}
		// For example, "tmp1" (4 chars) is replaced, while a 32-character GUID is kept as it is.
		if (this.onlyEmpty || value.length() >= 20) {
			return value;
		}
		AppData appData = AppData.getCurrentData();
		// The cache is keyed by the original value, so repeated references to one short key within
		// the current AppData resolve to one GUID.
		String wid = (String) appData.getSpcialData(GUID_CACHE, value);
		if (wid == null) {
			wid = GuidUtil.getRandomGuid(appData);
			appData.addSpcialData(GUID_CACHE, value, wid);
		}
		return wid;
	}

	public Object convertValue(Object value) throws EternaException {
		if (value != null) {
			return this.convertValue(value.toString());
		}
		// Null is treated like an empty value and gets a fresh random GUID.
		return GuidUtil.getRandomGuid();
	}

}
