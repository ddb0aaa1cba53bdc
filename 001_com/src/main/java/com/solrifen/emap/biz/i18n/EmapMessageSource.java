/*
 * A Spring MessageSource that reads message texts from the current app's config directory.
 * i18n.xml defines every code with its default-locale text, and each i18n_<locale>.xml adds
 * translations only for codes defined there. Loading happens in the constructor, and
 * afterPropertiesSet then folds in the parent context's messageSource bean when it is also of this
 * type. Lookups go through EmapMessage.getResource, so a locale falls back to shorter keys and
 * then to the default text. When i18n.xml is absent, messageMap stays null and lookups fall to the
 * caller's default message.
 */
package com.solrifen.emap.biz.i18n;

import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.dom.DocumentTool;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.LocaleConverter;

/**
 * 自定义的信息资源对象.
 */
public class EmapMessageSource
		implements MessageSource, InitializingBean
{
	/**
	 * 多语言配置名称的前缀.
	 */
	public static final String I18N_PREFIX = "i18n_";

	/**
	 * 默认的多语言配置名称.
	 */
	public static final String DEFAULE_I18N_FILE = "i18n.xml";

	/** 配置文件的根路径 */
	private static final String CONFIG_ROOT = "config/";

	/**
	 * 位置转换器.
	 */
	private static LocaleConverter localeConverter = new LocaleConverter();

	/**
	 * 所有信息内容的集合.
	 */
	private Map<String, EmapMessage> messageMap;

	/**
	 * Injected by Spring after construction, so it is usable from afterPropertiesSet onward and
	 * not from init().
	 */
	@Autowired
	private ApplicationContext spring;

	/**
	 * Set once when the object is built, just before loading, and never updated afterwards.
	 */
	private final long lastModified;

	/**
	 * Keyed by Locale.toString(), with null for a null locale. It is written under its own lock,
	 * but getOriginalMessages reads it first without the lock.
	 */
	private final Map<String, Map<String, String>> msgCache = new HashMap<String, Map<String, String>>();

	/**
	 * 构造器.
	 */
	public EmapMessageSource()
	{
		this.lastModified = System.currentTimeMillis();
		try
		{
			// Checked exceptions from parsing or I/O are rethrown through ExceptionWrapper, so a
			// malformed config file fails the construction of this object.
			init();
		}
		catch (Exception ex)
		{
			throw ExceptionWrapper.wrapException(ex);
		}
	}

	protected void init()
			throws DocumentException, IOException
	{
		IEmapApp app = AppManager.currentApp();
		final File config = new File(app.getPath(), "config");
		File defaultFile = new File(config, DEFAULE_I18N_FILE);
		// Without i18n.xml nothing is loaded, including the i18n_* files, and messageMap stays
		// null.
		if (defaultFile.isFile())
		{
			Map<String, String> configMap =
					loadAllConfig(defaultFile.getName(), app);
			Map<String, EmapMessage> tmpMap = new HashMap<String, EmapMessage>();
			for (Map.Entry<String, String> e : configMap.entrySet())
			{
				String code = e.getKey();
				tmpMap.put(code, new EmapMessage(code, e.getValue()));
			}
			// messageMap is assigned only after all other locale files have been merged into the
			// temporary map.
			this.initOtherLocale(config, app, tmpMap);
			this.messageMap = tmpMap;
		}
	}

	/**
	 * 初始化其他多语言的配置内容.
	 *
	 * @param config
	 *            配置文件的目录
	 * @param app
	 *            当前的应用
	 * @param msgMap
	 *            主配置文件创建的信息
	 */
	private void initOtherLocale(File config, IEmapApp app,
			Map<String, EmapMessage> msgMap)
			throws DocumentException, IOException
	{
		File[] files = config.listFiles();
		for (File file : files)
		{
			String fileName = file.getName();
			if (! file.isFile() ||
					! fileName.startsWith(I18N_PREFIX) ||
					! fileName.endsWith(".xml"))
			{
				continue;
			}
			// The locale text is the part between the prefix and the .xml suffix, for example
			// en_US from i18n_en_US.xml, and it is handed to the LocaleConverter.
			Locale locale = localeConverter.convertToLocale(fileName.substring(
					I18N_PREFIX.length(), fileName.length() - 4));
			Map<String, String> configMap = loadAllConfig(fileName, app);
			for (Map.Entry<String, String> e : configMap.entrySet())
			{
				String code = e.getKey();
				EmapMessage message = msgMap.get(code);
				if (message == null)
				{
					// A translation file may use only codes that exist in i18n.xml, and an unknown
					// code aborts loading.
					throw new EternaException(
									"#E2140600019 The code [" + code + "] in app [" + app.getName() +
									"]'s i18n config file [" + file + "], " +
									"not found in the default file.");
				}
				// overWrite is false, so when two files map to the same locale key the one
				// processed first wins. File.listFiles gives no guaranteed order.
				message.addLocaleMessage(locale, e.getValue(), false);
			}
		}
	}

	/**
	 * 将一个应用中所有的多语言配置文件加载到一个结果对象中.
	 *
	 * @param name
	 *            多语言配置文件的名称
	 * @param app
	 *            当前的应用
	 * @return 多语言配置文件的内容
	 * @throws DocumentException
	 *             多语言配置文件的格式错误
	 */
	private Map<String, String> loadAllConfig(String name, IEmapApp app)
			throws DocumentException, IOException
	{
		// Gathers the app's resources for this name under config/, then drops each whose getName
		// differs from the requested name.
		List<ConfigResource> resList = app.getResources(name, CONFIG_ROOT, false);
		Iterator<ConfigResource> itr = resList.iterator();
		while (itr.hasNext())
		{
			if (! name.equals(itr.next().getName()))
			{
				itr.remove();
			}
		}
		Map<String, String> result = new HashMap<String, String>();
		for (ConfigResource res : resList)
		{
			Map<String, String> tmp = loadConfig(res, app);
			// The first resource supplies all of its codes, and later ones add only codes not yet
			// present, so resources earlier in the list take precedence.
			if (result.isEmpty())
			{
				result.putAll(tmp);
			}
			else
			{
				for (Map.Entry<String, String> e : tmp.entrySet())
				{
					if (! result.containsKey(e.getKey()))
					{
						result.put(e.getKey(), e.getValue());
					}
				}
			}
		}
		return result;
	}

	/**
	 * 将一个对应的多语言配置文件加载到结果对象中.
	 *
	 * @param res
	 *            多语言配置文件对象
	 * @param app
	 *            当前应用
	 * @return 该多语言配置文件内容
	 * @throws DocumentException
	 *             多语言配置文件的格式错误
	 */
	private static Map<String, String> loadConfig(ConfigResource res, IEmapApp app)
			throws DocumentException, IOException
	{
		// Reads each <message> child of the root element, taking its code and value attributes.
		Document doc = DocumentTool.createDoc(res.getAsStream());
		Element root = doc.getRootElement();
		Iterator<?> itr = root.elementIterator("message");
		Map<String, String> result = new HashMap<String, String>();
		while (itr.hasNext())
		{
			Element msg = (Element) itr.next();
			String code = msg.attributeValue("code");
			String value = msg.attributeValue("value");
			// Entries without a code or without a value attribute are skipped. An empty value is
			// kept.
			if (StringTool.isEmpty(code) || value == null)
			{
				continue;
			}
			// A code repeated within one file is an error, unlike repeats across resources, which
			// loadAllConfig resolves by precedence.
			if (result.containsKey(code))
			{
				throw new EternaException(
								"#E2140600019 Duplicate code [" + code + "] in app [" + app.getName() +
								"]'s i18n config file [" + res + "].");
			}
			result.put(code, value);
		}
		return result;
	}

	/**
	 * 获得所有原始内容的信息.
	 *
	 * @param locale
	 *            位置
	 * @return 所有的信息
	 */
	public Map<String, String> getOriginalMessages(Locale locale)
	{
		// The cache key is the locale's string form, or null for a null locale, which HashMap
		// accepts as a key.
		String localeStr = (locale == null ? null : locale.toString());
		Map<String, String> map = this.msgCache.get(localeStr);
		if (map == null)
		{
			// The map is looked up again under the lock in getOriginalMessages0, so two threads
			// that both miss build it only once.
			synchronized (this.msgCache)
			{
				map = this.getOriginalMessages0(localeStr, locale);
			}
		}
		return map;
	}

	private Map<String, String> getOriginalMessages0(String localeStr, Locale locale)
	{
		Map<String, String> map = this.msgCache.get(localeStr);
		if (map != null)
		{
			return map;
		}
		// The cached map is a snapshot taken at the first request for that locale. When messageMap
		// is null, an empty map is cached.
		map = new HashMap<String, String>();
		if (this.messageMap != null)
		{
			for (EmapMessage msg : this.messageMap.values())
			{
				EmapResource res = msg.getResource(locale);
				map.put(msg.getCode(), res.getOriginalMessage());
			}
		}
		this.msgCache.put(localeStr, map);
		return map;
	}

	/**
	 * 根据对应的位置将一个待解析的信息，解析为对应的信息内容.
	 *
	 * @see org.springframework.context.MessageSource#getMessage(org.springframework.context.MessageSourceResolvable,
	 *      java.util.Locale)
	 */
	@Override
	public String getMessage(MessageSourceResolvable resolvable, Locale locale)
			throws NoSuchMessageException
	{
		// Codes are tried in order, and the first one defined here is formatted with the
		// resolvable's arguments.
		String[] codes = resolvable.getCodes();
		if (codes == null)
		{
			throw new NoSuchMessageException(null, locale);
		}
		if (this.messageMap != null)
		{
			for (String code : codes)
			{
				EmapMessage msg = this.messageMap.get(code);
				if (msg != null)
				{
					EmapResource res = msg.getResource(locale);
					return res.getMessage(resolvable.getArguments());
				}
			}
		}
		String defaultMessage = resolvable.getDefaultMessage();
		if (defaultMessage == null)
		{
			// With no match and no default message, the last code in the list is named in the
			// exception.
			throw new NoSuchMessageException(codes[codes.length - 1], locale);
		}
		return defaultMessage;
	}

	/**
	 * 根据对应的位置将一个编码解析为对应的信息内容.
	 *
	 * @see org.springframework.context.MessageSource#getMessage(java.lang.String,
	 *      java.lang.Object[], java.util.Locale)
	 */
	@Override
	public String getMessage(String code, Object[] args, Locale locale)
			throws NoSuchMessageException
	{
		// Passing a null default makes an unknown code throw NoSuchMessageException instead of
		// returning null.
		return this.getMessage(code, args, null, locale);
	}

	/**
	 * 根据对应的位置将一个编码解析为对应的信息内容.
	 *
	 * @see org.springframework.context.MessageSource#getMessage(java.lang.String,
	 *      java.lang.Object[], java.lang.String, java.util.Locale)
	 */
	public String getMessage(String code, Object[] args, String defaultMessage, Locale locale)
	{
		if (this.messageMap != null)
		{
			EmapMessage msg = this.messageMap.get(code);
			if (msg != null)
			{
				EmapResource res = msg.getResource(locale);
				return res.getMessage(args);
			}
		}
		if (defaultMessage == null)
		{
			throw new NoSuchMessageException(code, locale);
		}
		return defaultMessage;
	}

	/**
	 * 判断是否存在配置信息.
	 *
	 * @return 如果存在则返回true，否则返回false
	 */
	public boolean hasConfig()
	{
		return (this.messageMap != null);
	}

	/**
	 * 获取最后加载信息的时间.
	 */
	public long getLastModified()
	{
		return this.lastModified;
	}

	/**
	 * 在获得所有的配置后，再将上一层的MessageSource的内容合并到本对象中.
	 *
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet()
	{
		// Uses the injected context to reach its parent context, if there is one.
		ApplicationContext parent = this.spring.getParent();
		if (parent != null && parent.containsBean("messageSource"))
		{
			Object obj = parent.getBean("messageSource");
			if (obj instanceof EmapMessageSource)
			{
				EmapMessageSource ems = (EmapMessageSource) obj;
				// With no config of its own, this source uses the parent's map object itself
				// rather than a copy.
				if (this.messageMap == null)
				{
					this.messageMap = ems.messageMap;
				}
				else if (ems.messageMap != null)
				{
					for (Map.Entry<String, EmapMessage> e : ems.messageMap.entrySet())
					{
						String code = e.getKey();
						EmapMessage msg = this.messageMap.get(code);
						if (msg == null)
						{
							// Codes found only in the parent are added as shared objects. Codes in
							// both keep this source's default text and take from the parent only
							// the locale keys not defined here.
							this.messageMap.put(code, e.getValue());
						}
						else
						{
							msg.merge(e.getValue());
						}
					}
				}
			}
		}
	}

}
