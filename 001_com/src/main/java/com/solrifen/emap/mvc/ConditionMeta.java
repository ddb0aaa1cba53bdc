/*
 * Prints one search condition as a JSON object through the DataPrinter bean-printer callback. The
 * object holds its name, caption, data type, default builder, builder-list name, its
 * "web."-prefixed attributes with the prefix stripped, and a format. It also records each
 * builder-list name as a key with a null value in the blCache map passed in by its creator, so the
 * referenced lists are gathered in one place across conditions.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.model2.impl.PageActionMeta;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.MessageSource;

import self.micromagic.eterna.search.ConditionBuilder;
import self.micromagic.eterna.search.ConditionProperty;
import self.micromagic.eterna.share.TypeManager;
import self.micromagic.eterna.view.DataPrinter;
import self.micromagic.util.StringTool;

/**
 * 页面中条件的元信息.
 *
 */
class ConditionMeta
		implements DataPrinter.BeanPrinter
{

	private final Locale locale;
	private final MessageSource messageSource;
	private final ConditionProperty condition;
	/**
	 * Shared with the creator; this class only adds keys to it.
	 */
	private final Map<String, List<BuilderMeta>> blCache;

	public ConditionMeta(Locale locale, MessageSource messageSource,
			ConditionProperty condition, Map<String, List<BuilderMeta>> blCache)
	{
		this.locale = locale;
		this.messageSource = messageSource;
		this.condition = condition;
		this.blCache = blCache;
	}

	@Override
	public void print(DataPrinter p, Writer out, Object bean)
			throws IOException
	{
		p.printObjectBegin(out); // {
		// The flag is true only for this first pair printed.
		p.printPair(out, "name", this.condition.getName(), true); // "name": "xxx"
		p.printPair(out, "caption", this.getCaption(), false); // "caption": "xxx"
		// 条件字段的属性
		p.printPair(out, "dataType", TypeManager.getPureTypeName(this.condition.getColumnType()), false);
		ConditionBuilder dBuilder = this.condition.getDefaultConditionBuilder();
		if (dBuilder != null)
		{
			p.printPair(out, "defaultBuilder", dBuilder.getName(), false);
		}
		String blName = this.condition.getConditionBuilderListName();
		// A name that repeats across conditions stays a single key.
		this.blCache.put(blName, null);
		p.printPair(out, "builderList", blName, false);
		// 查询元信息中的信息
		final String[] names = this.condition.getAttributeNames();
		// The prefix length is 4, so "web.width" is printed as "width".
		final int prefixCount = "web.".length();
		for (int i = 0, len = names.length; i < len; i++)
		{
			String name = names[i];
			if (name.startsWith("web."))
			{
				Object v = this.condition.getAttribute(name);
				// Attributes that name a path are passed through checkContextPath before printing.
				if (v != null && PageActionMeta.isPathAttr(name))
				{
					v = PageInfoTool.checkContextPath(v.toString());
				}
				p.printPair(out, name.substring(prefixCount), v, false);
			}
		}
		String format = (String) this.condition.getAttribute("pattern");
		if (format != null)
		{
			p.printPair(out, "format", format, false);
		}
		p.printObjectEnd(out); // }
	}

	/**
	 * When a locale is set, a non-empty foreignName is used as a message key, or returned as is
	 * when there is no messageSource; Spring's getMessage without a default throws for a missing
	 * key. In every other case the column caption is used.
	 */
	private String getCaption()
	{
		if (this.locale != null)
		{
			String tmp = (String) this.condition.getAttribute("foreignName");
			if (! StringTool.isEmpty(tmp))
			{
				return this.messageSource == null ? tmp
						: this.messageSource.getMessage(tmp, null, this.locale);
			}
		}
		return this.condition.getColumnCaption();
	}

}
