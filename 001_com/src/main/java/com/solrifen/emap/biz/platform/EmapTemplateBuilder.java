/*
 * Builds a SQL condition from a configured template. initialize reads the attributes once, and
 * parseTemplate cuts the template at each column flag into pieces plus a list of column indexes,
 * recording any variables the pieces reference in a private VarCache. At query time,
 * buildeCondition installs that cache on the current AppData and binds the search value to $value
 * as ValueHandler objects. It then joins the pieces with the comma-separated column names and
 * parses each piece, collecting parameters in order for the preparer of the returned
 * BuilderResult; the AppData variables are restored afterwards.
 */
package com.solrifen.emap.biz.platform;

import com.solrifen.emap.dao.ConditionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import self.micromagic.eterna.dao.impl.DaoManager;
import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.DataHandler;
import self.micromagic.eterna.model.VarCache;
import self.micromagic.eterna.search.BuilderResult;
import self.micromagic.eterna.search.ConditionBuilder;
import self.micromagic.eterna.search.ConditionProperty;
import self.micromagic.eterna.share.AbstractGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;
import self.micromagic.util.converter.BooleanConverter;

/**
 * 自定义的搜索条件的生成器.
 * <p>
 * 可以根据模板生成条件的SQL脚本.标志[C0],[C1]等分别代表第1个,第2个等字段,也可以使用[C]代表第一个字段.
 * $value代表这个条件的值,如果是字符串类型且配置了value_split属性,则$value会被分割为一个数组.
 * 标志[?]等的用法和表达式的处理方式相同.
 * <p>
 * 配置模板:
 * <b>template</b>
 * 	   这个条件的模板.
 * <b>column_name_flag</b>
 *     匹配的字段名标志.(默认为"[C]")
 * <b>value_split</b>
 *     如果传入参数为字符串,则用于分割字符串的字符或字符串.
 * <b>trim_split</b>
 *     是否要去除字符串中包含的空格.(默认为true)
 * */
public class EmapTemplateBuilder extends AbstractGenerator
		implements ConditionBuilder
{

	public BuilderResult buildeCondition(String colName, Object value, ConditionProperty cp)
      throws EternaException
	{
		// An empty template, including a missing template attribute, yields null, so no condition
		// is produced.
		if (this.template.length() == 0)
		{
			return null;
		}
		List params = new ArrayList();
		AppData appData = null;
		VarCache old = null;
		Object[] oldVars = null;
		// AppData is touched only when the template references variables; otherwise appData stays
		// null and both the swap and the restore are skipped.
		if (this.varCache != null)
		{
			appData = AppData.getCurrentData();
			old = appData.varCache;
			oldVars = appData.modelVars;
		}
		String script;
		try
		{
			if (appData != null)
			{
				if (appData.globalVars == null)
				{
					appData.globalVars = VarCache.getGlobalCache().createCache();
				}
				appData.varCache = this.varCache;
				// Each call gets fresh model variables, which the finally block replaces with the
				// caller's again.
				appData.modelVars = this.varCache.createCache();
				VarCache.VarInfo varInfo = this.varCache.getVarInfo(VALUE_VAR_NAME, 2, null);
				// With value_split set, a string is split on it (parts trimmed when trim_split is
				// true), so $value holds one handler per part; other values are wrapped as they
				// are.
				if ((this.valueSplit != null) && ((value instanceof String)))
				{
					String[] arr = StringTool.separateString((String)value, this.valueSplit, this.trimSplit);
					varInfo.setValue(appData, changeValue(arr, cp));
				}
				else
				{
					varInfo.setValue(appData, changeValue(value, cp));
				}
			}
			// maxIndex is -1 when the template has no column flag, so the single piece is parsed
			// alone and colName is not used.
			if (this.maxIndex == -1)
			{
				script = ConditionManager.parseCondition(this.subTemplates[0], params, true);
			}
			else
			{
				String[] tmpArr = StringTool.separateString(colName, ',', true, true);
				// colNames has exactly maxIndex + 1 slots: extra names are dropped and missing
				// ones stay empty. For example, flags [C0] and [C2] with colName "a,b" give
				// {"a","b",""}.
				String[] colNames = new String[this.maxIndex + 1];
				Arrays.fill(colNames, "");
				System.arraycopy(tmpArr, 0, colNames, 0, Math.min(tmpArr.length, colNames.length));

				int size = this.template.length() + (this.subTemplates.length - 1) * colName.length();
				StringAppender buf = StringTool.createStringAppender(size);
				for (int i = 0; i < this.subTemplates.length; i++)
				{
					// Piece i follows flag i - 1, so that flag's column name goes first; the
					// shared params list keeps parameters in placeholder order across pieces.
					if (i > 0)
					{
						buf.append(colNames[this.indexs[i - 1]]);
					}
					String tmpScript = ConditionManager.parseCondition(this.subTemplates[i], params, true);

					buf.append(tmpScript);
				}
				script = buf.toString();
			}
		}
		finally
		{
			// Restores the caller's cache and model variables even when parsing throws; a
			// globalVars cache created above is kept.
			if (appData != null)
			{
				appData.modelVars = oldVars;
				appData.varCache = old;
			}
		}
		return new BuilderResult(script, ConditionManager.createPrepareByParams(params));
	}

	/**
	 * 处理输入的值.
	 */
	private Object changeValue(Object value, ConditionProperty cp)
	{
		Object result;
		// null and strings become one ValueHandler, and an Object[] becomes an array with one
		// handler per element; anything else, primitive arrays included, becomes one handler.
		if ((value == null) || ((value instanceof String)))
		{
			result = new ValueHandler(cp, value);
		}
		else if ((value instanceof Object[]))
		{
			Object[] arr = (Object[])value;
			Object[] handlers = new Object[arr.length];
			for (int i = 0; i < handlers.length; i++)
			{
				handlers[i] = new ValueHandler(cp, arr[i]);
			}
			result = handlers;
		}
		else
		{
			result = new ValueHandler(cp, value);
		}
		return result;
	}
	
	/**
	 * 解析模板字符串的方法.
	 */
	private void parseTemplate()
	{
		this.template = (String)getAttribute("template");
		if (this.template == null)
		{
			this.template = "";
		}
		else
		{
			this.template = DaoManager.parseConstant(this.template, this.factory);
		}
		String tmp = (String)getAttribute("value_split");
		if (!StringTool.isEmpty(tmp))
		{
			this.valueSplit = tmp;
			// trim_split is read only when value_split is set, and it defaults to true.
			this.trimSplit = true;
			tmp = (String)getAttribute("trim_split");
			if (!StringTool.isEmpty(tmp))
			{
				this.trimSplit = BooleanConverter.toBoolean(tmp);
			}
		}
		tmp = (String)getAttribute("column_name_flag");
		tmp = tmp == null ? "[C]" : tmp;
		if ((tmp.startsWith("[")) && (tmp.endsWith("]")))
		{
			// The prefix searched for is the flag without its closing bracket, for example "[C"
			// for "[C]"; any index sits between the prefix and "]".
			String colFlagPrefix = tmp.substring(0, tmp.length() - 1);
			AppData appData = AppData.getCurrentData();
			VarCache old = appData.varCache;
			List<String> subTemplateList = new ArrayList();
			List<Integer> indexList = new ArrayList();
			try
			{
				// While the pieces are checked, a fresh VarCache is the current one, so variables
				// they reference are recorded there. If nothing was recorded it is dropped, which
				// turns off the variable setup in buildeCondition.
				this.varCache = new VarCache();
				appData.varCache = this.varCache;
				parseColumnFlag(this.template, colFlagPrefix, subTemplateList, indexList);
				VarCache.VarInfo[] infoArr = this.varCache.getInfos();
				if (infoArr.length == 0)
				{
					this.varCache = null;
				}
				this.subTemplates = subTemplateList.toArray(new String[subTemplateList.size()]);
			}
			finally
			{
				appData.varCache = old;
			}
			// maxIndex ends as the largest column index, or -1 when no flag was found.
			this.indexs = new int[indexList.size()];
			this.maxIndex = -1;
			for (int i = 0; i < this.indexs.length; i++)
			{
				this.indexs[i] = indexList.get(i).intValue();
				if (this.indexs[i] > this.maxIndex)
				{
					this.maxIndex = this.indexs[i];
				}
			}
		}
		else
		{
			throw new EternaException("Error column_name_flag {" + tmp + "}.");
		}
	}

	/**
	 * 预解析字段标志.
	 */
	private void parseColumnFlag(String template, String prefix, List<String> subTemplateList, List<Integer> indexList)
	{
		// With prefix "[C", the template "a=[C0] and b=[C1]" yields pieces "a=", " and b=", "" and
		// indexes 0 and 1, so there is always one more piece than indexes.
		int pLen = prefix.length();
		int index = template.indexOf(prefix);
		String rest = template;
		while (index != -1)
		{
			// A one-character index such as [C1] is checked first, then a two-character one such
			// as [C12], then a bare [C] meaning column 0; any other match is skipped by searching
			// again from the next character.
			if (index + pLen + 1 < rest.length() && rest.charAt(index + pLen + 1) == ']')
			{
				subTemplateList.add(checkValueFlag(rest.substring(0, index)));
				indexList.add(new Integer(rest.substring(index + pLen, index + pLen + 1)));
				rest = rest.substring(index + pLen + 2);
				index = rest.indexOf(prefix);
			}
			else
			{
				if (index + pLen + 2 < rest.length() && rest.charAt(index + pLen + 2) == ']')
				{
					subTemplateList.add(checkValueFlag(rest.substring(0, index)));
					indexList.add(new Integer(rest.substring(index + pLen, index + pLen + 2)));
					rest = rest.substring(index + pLen + 3);
					index = rest.indexOf(prefix);
				}
				else
				{
					if (rest.charAt(index + pLen) == ']')
					{
						subTemplateList.add(checkValueFlag(rest.substring(0, index)));
						indexList.add(Utility.INTEGER_0);
						rest = rest.substring(index + pLen + 1);
						index = rest.indexOf(prefix);
					}
					else
					{
						index = rest.indexOf(prefix, index + 1);
					}
				}
			}
		}
		// The text after the last flag is always added, even when it is empty.
		subTemplateList.add(checkValueFlag(rest));
	}
	
	/**
	 * 检查值引用.
	 */
	private String checkValueFlag(String subTemplate)
	{
		// The piece is parsed only to collect its parameter expressions, and a throwaway
		// DataHandler is configured with each one while parseTemplate's VarCache is current; the
		// piece itself is returned unchanged.
		List<Object> params = new ArrayList();
		ConditionManager.parseCondition(subTemplate, params, false);
		for (Object one : params)
		{
			DataHandler tmp = new DataHandler("emap_template_builder_init", false, true);
			tmp.setConfig((String)one);
		}
		return subTemplate;
	}
	
	@Override
	public Object create() throws EternaException
	{
		return this;
	}

	/**
	 * Only the first call stores the factory and parses the template, returning false; later calls
	 * return true without parsing again.
	 */
	public boolean initialize(EternaFactory factory)
	{
		if (this.factory == null)
		{
			this.factory = factory;
			parseTemplate();
			return false;
		}
		return true;
	}
	
	public PreparerCreater getPreparerCreater()
	{
		return null;
	}
	
	@Override
	public String getCaption() { return this.caption; }

	
	public void setCaption(String caption) { this.caption = caption; }
	

	private static final String DEFAULT_COLUMN_NAME_FLAG = "[C]";
	private static final String VALUE_VAR_NAME = "$value";
	protected EternaFactory factory;
	private String caption;
	private String template;
	/**
	 * Column index for each flag, in template order.
	 */
	private int[] indexs;
	private int maxIndex;
	/**
	 * Template pieces between flags; piece i + 1 follows flag indexs[i].
	 */
	private String[] subTemplates;
	private String valueSplit;
	private boolean trimSplit;
	/**
	 * Holds the variables the template references; null when there are none.
	 */
	private VarCache varCache;
}
