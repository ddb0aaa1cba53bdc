/*
 * Holds one message code with a text for the default locale, plus texts for other locales keyed by
 * Locale.toString(). addLocaleMessage stores a locale's text and also fills each shorter key not
 * yet present, and getResource walks that same chain from the most to the least specific key
 * before ending at the default text. The static block calls EmapTool.bindConfig() when the class
 * loads, before any constructor reads DEFAULT_LOCALE.
 */
package com.solrifen.emap.biz.i18n;

import com.solrifen.emap.base.core.EmapTool;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import self.micromagic.util.annotation.Config;

/**
 * 系统i18n内容信息.
 */
public class EmapMessage
{
	/**
	 * 判断是否为默认位置时，是否只需要判断语言即可.
	 */
	@Config(name = "emap.defaultLocale.onlyCheckLanguage", description = "判断是否为默认位置时是否只检查语言")
	static boolean onlyCheckLanguage = true;

	/**
	 * 默认的位置对象.
	 */
	@Config(name = "emap.defaultLocale", description = "系统默认的位置")
	static Locale DEFAULT_LOCALE = Locale.CHINESE;

	// 加载所有配置.
	static
	{
		EmapTool.bindConfig();
	}

	/**
	 * 信息的编码.
	 */
	private final String code;

	/**
	 * 默认位置使用的内容.
	 */
	private EmapResource defaultRes;
	/**
	 * 不同位置的多语言内容.
	 */
	private final Map<String, EmapResource> resMap = new HashMap<String, EmapResource>();

	/**
	 * 构造器.
	 *
	 * @param code
	 *            信息的编码
	 * @param message
	 *            信息的默认内容
	 */
	public EmapMessage(String code, String message)
	{
		this.code = code;
		this.defaultRes = new EmapResource(message, DEFAULT_LOCALE);
	}

	/**
	 * 判断某个位置是否为系统的默认位置.
	 *
	 * @param locale
	 *            需要判断位置对象
	 * @return 如果等于系统默认的位置则返回true，否则返回false
	 */
	public static boolean isDefaultLocale(Locale locale)
	{
		// A null locale counts as the default.
		if (locale == null)
		{
			return true;
		}
		if (onlyCheckLanguage)
		{
			return locale.getLanguage().equals(DEFAULT_LOCALE.getLanguage());
		}
		else
		{
			return locale.equals(DEFAULT_LOCALE);
		}
	}

	/**
	 * 获得系统默认的位置.
	 */
	public static Locale getDefaultLocale()
	{
		return DEFAULT_LOCALE;
	}

	/**
	 * 获得信息的编码.
	 */
	public String getCode()
	{
		return this.code;
	}

	/**
	 * 添加一个位置的信息内容.
	 *
	 * @param locale
	 *            位置
	 * @param message
	 *            该位置的信息内容
	 * @param overWrite
	 *            如果已经存在该位置的内容，是否覆盖已存在的内容，如果为true则覆盖，否则忽略该内容
	 * @return 如果原来存在该位置的内容返回true，否则返回false
	 */
	public boolean addLocaleMessage(Locale locale, String message, boolean overWrite)
	{
		// This uses exact equals, not isDefaultLocale, so with the default zh a locale zh_CN goes
		// into resMap. The default text is replaced whatever overWrite says, and true is returned.
		if ((locale == null || locale.equals(DEFAULT_LOCALE)))
		{
			this.defaultRes = new EmapResource(message, DEFAULT_LOCALE);
			return true;
		}
		boolean result = false;
		String localeStr = locale.toString();
		EmapResource res = new EmapResource(message, locale);
		if (overWrite || ! this.resMap.containsKey(localeStr))
		{
			// result tells whether an existing entry was replaced. When overWrite is false and the
			// key exists, nothing is stored here and false is returned.
			result = this.resMap.put(localeStr, res) != null;
		}
		// This runs even when the put above was skipped. Example: en_US_POSIX also fills en_US and
		// then en if they are absent, both pointing to the same resource, while existing entries
		// are kept.
		for (int index = localeStr.lastIndexOf('_');
				index != -1; index = localeStr.lastIndexOf('_'))
		{
			localeStr = localeStr.substring(0, index);
			if (! this.resMap.containsKey(localeStr))
			{
				this.resMap.put(localeStr, res);
			}
		}
		return result;
	}

	/**
	 * 合并其他的多语言信息内容到本信息中.
	 * 
	 * @param other
	 *            被合并的信息对象
	 */
	public void merge(EmapMessage other)
	{
		// Only locale keys missing here are copied, and the resource objects are shared. The other
		// message's default text is not taken.
		for (Map.Entry<String, EmapResource> e : other.resMap.entrySet())
		{
			String locale = e.getKey();
			if (! this.resMap.containsKey(locale))
			{
				this.resMap.put(locale, e.getValue());
			}
		}
	}

	/**
	 * 获得某个位置的多语言内容.
	 *
	 * @param locale
	 *            位置
	 * @return 该位置的内容对象
	 */
	public EmapResource getResource(Locale locale)
	{
		if (locale == null || locale.equals(DEFAULT_LOCALE))
		{
			return this.defaultRes;
		}
		String localeStr = locale.toString();
		EmapResource result = this.resMap.get(localeStr);
		if (result != null)
		{
			return result;
		}
		// Example: for en_US_POSIX with only en stored, en_US_POSIX and en_US miss and en is
		// returned. If nothing matches, the default text is used.
		for (int index = localeStr.lastIndexOf('_');
				index != -1; index = localeStr.lastIndexOf('_'))
		{
			localeStr = localeStr.substring(0, index);
			result = this.resMap.get(localeStr);
			if (result != null)
			{
				return result;
			}
		}
		return this.defaultRes;
	}

}
