/*
 * Encrypts values on their way into storage with SecretUtil and passes null through; the String
 * overload delegates so both paths encrypt alike.
 */
package com.solrifen.emap.emapsecret;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.AbstractPreparerCreater;

public class SecretPrepare extends AbstractPreparerCreater {

	@Override
	public Object convertValue(Object value) throws EternaException {
		if (value == null) {
			return value;
		}
		return SecretUtil.encrypt(value.toString());
	}

	@Override
	public Object convertValue(String value) throws EternaException {
		return this.convertValue((Object) value);
	}
}
