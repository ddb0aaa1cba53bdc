/*
 * Formats a result column as epoch milliseconds: a Date becomes a Long holding its getTime(), and
 * any other value, null included, gives null.
 */
package com.solrifen.emap.biz.platform;

import java.util.Date;

import self.micromagic.eterna.dao.ResultReader;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.security.Permission;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.AbstractResultFormat;

/**
 * 转换日期为long.
 */
public class Date2LongFormat extends AbstractResultFormat {
	public Object format(Object obj, ResultRow row, ResultReader reader,
			Permission permission) throws EternaException {
		if (obj instanceof Date) {
			return new Long(((Date) obj).getTime());
		}
		return null;
	}

	public boolean useEmptyString() {
		return false;
	}
}
