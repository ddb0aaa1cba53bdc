/*
 * Turns a search value into a LIKE pattern. initialize reads the toUpperCase attribute once, and
 * convertValue optionally upper-cases the text, escapes it with BuilderGenerator.dealEscapeString
 * and wraps it in %.
 */
package com.solrifen.emap.biz.platform;

import self.micromagic.eterna.search.impl.BuilderGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.AbstractPreparerCreater;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.BooleanConverter;

/**
 * 转义字符串清理器
 * <p>
 * 此预处理器用于将输入的字符串作为模糊查询中的like语句的条件.
 * <ul>
 * 	<li>null会被转换为空字符串</li>
 * 	<li>默认不会转换大小写</li>
 * 	<li>可通过参数(toUpperCase)设置将字符转换为大写</li>
 * 	<li>dealEscapeString(){@link BuilderGenerator#dealEscapeString}</li>
 * 	<li>结果前后都会添加%</li>
 * </ul>
 */
public class EscapeStringPreparer extends AbstractPreparerCreater 
{

	@Override
	public boolean initialize(EternaFactory factory) throws EternaException 
	{
		// A true result from the parent means this preparer is already initialized, so the
		// attribute is not read again.
		if (super.initialize(factory)) 
		{
			return true;
		}
		this.toUpperCase = BooleanConverter.toBoolean((Object)getAttribute("toUpperCase"));
		return false;
	}

	public Object convertValue(String text) throws EternaException 
	{
		String s = text;
		// null gives "%%", which matches any string, and skips both upper-casing and escaping.
		if (s == null) 
		{
			s = "";
		} 
		else 
		{
			if (this.toUpperCase) 
			{
				s = s.toUpperCase();
			}
			s = BuilderGenerator.dealEscapeString(s);
		}
		StringAppender buf = StringTool.createStringAppender(s.length() + 2);
		buf.append('%').append(s).append('%');
		return buf.toString();
	}

	public Object convertValue(Object value) throws EternaException 
	{
		// Non-null objects are converted through toString, so they are escaped like text.
		return convertValue(value == null ? "" :value.toString());
	}

	/**
	 * 是否将字符转为大写
	 */
	private boolean toUpperCase;
}
