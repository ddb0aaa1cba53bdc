/*
 * Checks that CryptUtil text survives a round trip with the default password, an explicit password
 * and an explicit algorithm, and that a bad password, altered ciphertext or an unsupported
 * algorithm yields null.
 */
package com.solrifen.emap.base.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class CryptUtilRoundTripTest {

	/**
	 * Must run before the first CryptUtil call, because the password is only read when the class
	 * loads.
	 */
	@BeforeClass
	public static void setPassword() {
		// read once when CryptUtil loads (emap.properties or a system property)
		System.setProperty("crypt.password", "a deployment's own");
	}

	@Test
	public void encryptedTextDecryptsWithTheSamePassword() {
		String enc = CryptUtil.encrypt("中文 text");
		// Guards against encrypt handing back its input unchanged.
		assertNotEquals("中文 text", enc);
		assertEquals("中文 text", CryptUtil.decrypt(enc));
		// the default password is the configured one, not one fixed in the code
		assertEquals("中文 text", CryptUtil.decrypt(enc, "a deployment's own"));
		assertEquals("中文 text", CryptUtil.decrypt(CryptUtil.encrypt("中文 text", "12345678"), "12345678"));
		assertEquals("中文 text", CryptUtil.decrypt(CryptUtil.encrypt("中文 text", "12345678", "DES"), "12345678", "DES"));
	}

	@Test
	public void wrongPasswordTamperedTextOrUnknownAlgorithmGiveNull() {
		String enc = CryptUtil.encrypt("some data", "right");
		assertNull(CryptUtil.decrypt(enc, "wrong"));
		// Dropping the first four characters must make decryption fail.
		assertNull(CryptUtil.decrypt(enc.substring(4), "right"));
		// An unsupported algorithm name makes encrypt return null.
		assertNull(CryptUtil.encrypt("some data", "right", "RSA"));
		assertNull(CryptUtil.decrypt(enc, "right", "DESede"));
	}
}
