/*
 * Decrypts a stored column value through SecretUtil for output and, when the reader has a
 * "sensitive" attribute, masks the listed character ranges of the plaintext.
 */
package com.solrifen.emap.emapsecret;

import org.apache.commons.lang3.StringUtils;

import self.micromagic.eterna.dao.ResultReader;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.security.Permission;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.AbstractResultFormat;

public class SecretFormat extends AbstractResultFormat {

    @Override
    public Object format(Object data, ResultRow row, ResultReader reader, Permission per) throws EternaException {
		if (data == null) {
			return data;
		}
		String str = SecretUtil.decrypt(data.toString());
		// Masking needs the reader's attribute, so with no reader or an empty plaintext the
		// decrypted value is returned unmasked.
		if (reader != null && !StringUtils.isEmpty(str)) {
			//脱敏属性
			String posArray = (String) reader.getAttribute("sensitive");
			if (!StringUtils.isEmpty(posArray)) {
				str = SecretUtil.desensitive(str, posArray);
			}
			return str;
		}
		return str;
    }
}
