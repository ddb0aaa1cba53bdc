/*
 * Checks field encryption and masking. Encrypted values start with ":" and decrypt back to the
 * plain text. Text that cannot be decrypted comes back unchanged. desensitive replaces index
 * ranges with "*". One test loads an app whose eterna config uses the secret prepare and format on
 * a real table and checks what is stored and what is shown.
 */
package com.solrifen.emap.emapsecret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.emap.EmapHandlerMappingTest;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.pedestal.app.IEmapApp;

import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.ResultReader;
import self.micromagic.eterna.dao.Update;
import self.micromagic.eterna.share.EternaFactory;

public class SecretUtilTest {

	@BeforeClass
	public static void setKey() {
		// read once when SecretUtil loads (emap.properties or a system property)
		System.setProperty("secret.key", "00112233445566778899aabbccddeeff");
	}

	@Test
	public void preparedValueIsStoredEncryptedAndFormattedBackToPlain() throws Exception {
		// The stored value is the ":" prefix followed by ciphertext that differs from the input.
		Object stored = new SecretPrepare().convertValue("13800001111");
		assertTrue(String.valueOf(stored), stored.toString().startsWith(":"));
		assertNotEquals("13800001111", stored.toString().substring(1));
		assertEquals("13800001111", new SecretFormat().format(stored, null, null, null));
		assertEquals(null, new SecretFormat().format(null, null, null, null));
		ResultReader reader = new ResultReader("PHONE");
		// "3:6" masks indexes 3 to 6 inclusive, so 13800001111 becomes 138****1111.
		reader.setAttribute("sensitive", "3:6");
		assertEquals("138****1111", new SecretFormat().format(stored, null, reader, null));
	}

	/** An app whose eterna.xml declares the secret format and prepare, and that has db scripts, starts and uses them. */
	@Test
	public void appWithSecretFieldsAndDbScriptsStoresEncryptedAndShowsMasked() throws Exception {
		// Only this test needs the server, so it starts here rather than in the class setup.
		EmapServer.start();
		File dir = new File(EmapServer.getAppRoot(), "secretApp");
		// The script under classes/db/secret_t creates SECRET_T when the app is added; the update
		// and query below rely on that table.
		write(new File(dir, "classes/db/secret_t/1.sql"), "create table SECRET_T (ID int primary key, PHONE varchar(100));\n");
		write(new File(dir, "config/eterna.xml"), "<eterna-config><factory><objs>"
				+ "<format name=\"secretFormat\" generator=\"com.solrifen.emap.emapsecret.SecretFormat\"/>"
				+ "<prepare name=\"secretPrepare\" generator=\"com.solrifen.emap.emapsecret.SecretPrepare\"/>"
				+ "<update name=\"addPhone\"><prepared-sql>insert into SECRET_T (ID, PHONE) values (1, ?)</prepared-sql>"
				+ "<parameters><parameter name=\"phone\" type=\"String\" prepare-name=\"secretPrepare\"/></parameters></update>"
				+ "<query name=\"getPhone\"><prepared-sql>select PHONE from SECRET_T</prepared-sql><readers>"
				+ "<reader name=\"phone\" column-name=\"PHONE\" type=\"String\" format-name=\"secretFormat\">"
				+ "<attribute name=\"sensitive\" value=\"3:6\"/></reader></readers></query>"
				+ "</objs></factory></eterna-config>");
		IEmapApp app = EmapHandlerMappingTest.addApp("secretApp");
		EternaFactory factory = app.getAppContext().getShareContainer().getFactory();
		try (Connection conn = DaoService.getDataSource(DaoService.getDefaultDataSourceId()).getConnection()) {
			Update add = factory.createUpdate("addPhone");
			add.setString("phone", "13800001111");
			add.executeUpdate(conn);
			ResultSet rs = conn.createStatement().executeQuery("select PHONE from SECRET_T");
			rs.next();
			// The raw column holds the ":"-prefixed ciphertext, which decrypts to the number that
			// was inserted.
			assertEquals("13800001111", SecretUtil.decrypt(rs.getString(1)));
			assertTrue(rs.getString(1), rs.getString(1).startsWith(":"));
			ResultIterator ritr = factory.createQuery("getPhone").executeQuery(conn);
			// getFormated applies secretFormat and its sensitive attribute, so the number is
			// decrypted and then masked.
			assertEquals("138****1111", ritr.nextRow().getFormated("phone"));
		}
	}

	private static void write(File file, String text) throws Exception {
		// Parent directories are created first, because the app's config and script directories
		// may not exist yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void unencryptedOrTamperedTextComesBackAsItIs() {
		String enc = SecretUtil.encrypt("secret text");
		// Changing the character at index 3 corrupts the ciphertext, and decrypt then returns its
		// input unchanged.
		String tampered = enc.substring(0, 3) + (enc.charAt(3) == 'A' ? 'B' : 'A') + enc.substring(4);
		assertEquals(tampered, SecretUtil.decrypt(tampered));
		assertEquals("plain", SecretUtil.decrypt("plain"));
		assertEquals("", SecretUtil.encrypt(""));
	}

	@Test
	public void desensitiveMasksTheGivenRanges() {
		// Ends are inclusive and a missing bound means the string edge, so ":2" masks indexes 0-2.
		// Negative bounds count from the end: in "-4:-1", -4 is index 6 and -1 is index 9.
		assertEquals("***4567890", SecretUtil.desensitive("1234567890", ":2"));
		assertEquals("123*******", SecretUtil.desensitive("1234567890", "3:"));
		assertEquals("123456****", SecretUtil.desensitive("1234567890", "-4:-1"));
		assertEquals("1**4567**0", SecretUtil.desensitive("1234567890", "1:2, 7:8"));
		// "*" replaces the whole value with three stars, whatever its length; a null range returns
		// the input unchanged.
		assertEquals("***", SecretUtil.desensitive("1234567890", "*"));
		assertEquals("12", SecretUtil.desensitive("12", null));
	}
}
