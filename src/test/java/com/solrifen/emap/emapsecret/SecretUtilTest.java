package com.solrifen.emap.emapsecret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import self.micromagic.eterna.dao.ResultReader;

public class SecretUtilTest {

	@BeforeClass
	public static void setKey() {
		// read once when SecretUtil loads (emap.properties or a system property)
		System.setProperty("secret.key", "00112233445566778899aabbccddeeff");
	}

	@Test
	public void preparedValueIsStoredEncryptedAndFormattedBackToPlain() throws Exception {
		Object stored = new SecretPrepare().convertValue("13800001111");
		assertTrue(String.valueOf(stored), stored.toString().startsWith(":"));
		assertNotEquals("13800001111", stored.toString().substring(1));
		assertEquals("13800001111", new SecretFormat().format(stored, null, null, null));
		assertEquals(null, new SecretFormat().format(null, null, null, null));
		ResultReader reader = new ResultReader("PHONE");
		reader.setAttribute("sensitive", "3:6");
		assertEquals("138****1111", new SecretFormat().format(stored, null, reader, null));
	}

	@Test
	public void unencryptedOrTamperedTextComesBackAsItIs() {
		String enc = SecretUtil.encrypt("secret text");
		String tampered = enc.substring(0, 3) + (enc.charAt(3) == 'A' ? 'B' : 'A') + enc.substring(4);
		assertEquals(tampered, SecretUtil.decrypt(tampered));
		assertEquals("plain", SecretUtil.decrypt("plain"));
		assertEquals("", SecretUtil.encrypt(""));
	}

	@Test
	public void desensitiveMasksTheGivenRanges() {
		assertEquals("***4567890", SecretUtil.desensitive("1234567890", ":2"));
		assertEquals("123*******", SecretUtil.desensitive("1234567890", "3:"));
		assertEquals("123456****", SecretUtil.desensitive("1234567890", "-4:-1"));
		assertEquals("1**4567**0", SecretUtil.desensitive("1234567890", "1:2, 7:8"));
		assertEquals("***", SecretUtil.desensitive("1234567890", "*"));
		assertEquals("12", SecretUtil.desensitive("12", null));
	}
}
