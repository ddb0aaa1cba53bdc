/*
 * Round-trips text with Chinese characters through CryptUtil's default form, its explicit-password
 * form and its explicit-algorithm form. It also checks that a wrong password, a cut ciphertext or
 * an algorithm CryptUtil does not handle gives null and no exception.
 */
package com.solrifen.emap.base.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CryptUtilRoundTripTest {

	@Test
	public void encryptedTextDecryptsWithTheSamePassword() {
		String enc = CryptUtil.encrypt("中文 text");
		assertNotEquals("中文 text", enc);
		assertEquals("中文 text", CryptUtil.decrypt(enc));
		assertEquals("中文 text", CryptUtil.decrypt(CryptUtil.encrypt("中文 text", "12345678"), "12345678"));
		assertEquals("中文 text", CryptUtil.decrypt(CryptUtil.encrypt("中文 text", "12345678", "DES"), "12345678", "DES"));
	}

	@Test
	public void wrongPasswordTamperedTextOrUnknownAlgorithmGiveNull() {
		String enc = CryptUtil.encrypt("some data", "right");
		assertNull(CryptUtil.decrypt(enc, "wrong"));
		// Dropping the first four characters of the ciphertext must make decryption fail, so the
		// result is null.
		assertNull(CryptUtil.decrypt(enc.substring(4), "right"));
		assertNull(CryptUtil.encrypt("some data", "right", "RSA"));
		assertNull(CryptUtil.decrypt(enc, "right", "DESede"));
	}
}
