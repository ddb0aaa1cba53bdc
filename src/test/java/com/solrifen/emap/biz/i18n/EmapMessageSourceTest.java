/*
 * Exercises the app message lookup in two ways. Over HTTP, /i18n.do takes the language from an
 * EMAP_LANG value sent with the request and answers with JSON holding a code and the app's texts.
 * Directly, the demo app's messageSource bean is called with arguments. A lookup falls from the
 * exact locale to its language's file and then to the default texts.
 */
package com.solrifen.emap.biz.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.pedestal.core.AppManager;

public class EmapMessageSourceTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	private static String i18n(String query, String lang) throws Exception {
		// A null lang sends no EMAP_LANG value; the reply starts with the status and a newline,
		// which the "200\n" checks rely on.
		return EmapServer.request("GET", "/i18n.do" + query, null, lang == null ? null : "EMAP_LANG=" + lang);
	}

	@Test
	public void servesTheAppsMessagesInTheDefaultLanguage() throws Exception {
		String r = i18n("?appName=demo", "zh");
		assertTrue(r, r.startsWith("200\n"));
		assertTrue(r, r.contains("\"code\":\"0\""));
		assertTrue(r, r.contains("\"demo.title\":\"示例应用\""));
		assertTrue(r, r.contains("\"demo.hello\":\"你好, {0}\""));
	}

	@Test
	public void otherLocaleFallsBackToItsLanguageThenToTheDefault() throws Exception {
		String r = i18n("?appName=demo", "en_US");
		assertTrue(r, r.contains("\"demo.title\":\"Demo app\""));
		// not in i18n_en.xml: the default file's text
		assertTrue(r, r.contains("\"demo.bye\":\"再见\""));
		// a language without a file: all default texts
		r = i18n("?appName=demo", "fr");
		assertTrue(r, r.contains("\"demo.title\":\"示例应用\""));
	}

	@Test
	public void unknownAppIs404AndRootHasNoMessages() throws Exception {
		String r = i18n("?appName=noSuchApp", "zh");
		// An unknown app still gets HTTP 200; the 404 is only the code inside the JSON.
		assertTrue(r, r.startsWith("200\n"));
		assertTrue(r, r.contains("\"code\":\"404\""));
		r = i18n("?appName=ROOT", "zh");
		assertTrue(r, r.contains("\"code\":\"0\""));
		assertFalse(r, r.contains("datas"));
	}

	@Test
	public void messagesAreFormattedWithArguments() throws Exception {
		EmapMessageSource ems = (EmapMessageSource) AppManager.getInstance().getApp("demo").getSpring()
				.getBean("messageSource");
		// Locale.UK has no file of its own here, yet it gets the English text through its
		// language, and {0} is filled with "Tom".
		assertEquals("Hello, Tom", ems.getMessage("demo.hello", new Object[] {"Tom"}, Locale.UK));
		assertEquals("你好, Tom", ems.getMessage("demo.hello", new Object[] {"Tom"}, Locale.CHINA));
		// The overload with a default message returns "none" for an unknown code and does not
		// fail.
		assertEquals("none", ems.getMessage("no.such.code", null, "none", Locale.ENGLISH));
		assertEquals("Demo app", ems.getMessage("demo.title", null, Locale.ENGLISH));
	}
}
