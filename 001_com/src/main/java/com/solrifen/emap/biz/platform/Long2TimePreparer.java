/*
 * Converts milliseconds since the epoch, given as a decimal string or a Number, into a
 * java.sql.Timestamp.
 */
package com.solrifen.emap.biz.platform;

import java.sql.Timestamp;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.AbstractPreparerCreater;

/**
 * 将输入的longInt(毫秒数)转为时间类型;
 * 
 */
public class Long2TimePreparer extends AbstractPreparerCreater {

	public Object convertValue(String str) throws EternaException {
		// A non-numeric string throws NumberFormatException.
		Long timeL = Long.parseLong(str);
		return new Timestamp(timeL.longValue());
	}

	public Object convertValue(Object obj) throws EternaException {
		if (obj instanceof String) {
			Long timeL = Long.parseLong((String) obj);
			return new Timestamp(timeL.longValue());
		}

		// longValue truncates fractional numbers; values of any other type, null included, are
		// returned unchanged.
		if (obj instanceof Number) {
			return new Timestamp(((Number) obj).longValue());
		}

		return obj;
	}

}
