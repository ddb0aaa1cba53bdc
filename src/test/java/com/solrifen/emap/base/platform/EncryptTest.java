/*
 * Checks that Encrypt only decodes text encoded with the same prefix, and only if the text is
 * unaltered. It also checks that older keys are tried up to the try count, and reports which one
 * matched.
 */
package com.solrifen.emap.base.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;

import self.micromagic.util.ref.IntegerRef;

/** Encrypt: time-keyed DESede text (its clock is fixed to the database time of the default data source). */
public class EncryptTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	@Test
	public void encodedTextDecodesOnlyWithTheSamePrefixAndUntampered() {
		Encrypt encrypt = new Encrypt("p1");
		String enc = encrypt.encode("数据 text");
		assertNotEquals("数据 text", enc);
		IntegerRef keyIndex = new IntegerRef(9);
		// Decoded with the current key, the text leaves keyIndex at the 9 it was given.
		assertEquals("数据 text", encrypt.decode(enc, keyIndex));
		assertEquals(9, keyIndex.value);
		assertNull(new Encrypt("p2").decode(enc, null));
		int i = enc.length() / 2;
		// Swaps the middle character for 'k' if it is 'o', and for 'o' otherwise, so the text
		// always changes.
		String tampered = enc.substring(0, i) + (enc.charAt(i) == 'o' ? 'k' : 'o') + enc.substring(i + 1);
		assertNull(encrypt.decode(tampered, null));
	}

	@Test
	public void olderTextDecodesWithinTheTryCount() throws Exception {
		Encrypt encrypt = new Encrypt("p3");
		encrypt.setTimeMaskCount(8); // keys change every 256 ms
		String enc = encrypt.encode("old");
		// 600 ms spans two or more 256 ms key periods, so the current key can no longer decode the
		// text.
		Thread.sleep(600L);
		IntegerRef keyIndex = new IntegerRef();
		assertEquals("old", encrypt.decode(enc, keyIndex));
		// An older key matched, reported as a negative index. The range -2 to -5 allows for the
		// time the calls themselves take.
		assertTrue("key index " + keyIndex.value, keyIndex.value <= -2 && keyIndex.value >= -5);
		encrypt.setTryCount(0);
		// With no tries allowed, the older keys are never tried, so the text no longer decodes.
		assertNull(encrypt.decode(enc, null));
	}
}
