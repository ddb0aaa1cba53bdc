/*
 * Runs an Eterna insert, update or delete. Before the script is passed on, preChange reads the
 * operator and the upper-cased table name from the script's first four tokens.
 * checkParamPermission logs an error for each parameter up to maxParamIndex that has a permission
 * set but is not dynamic. executeUpdate and execute both fire the before-execute hook, then let
 * the lazily created helper fill sub-scripts before the statement runs; a vetoed executeUpdate
 * reports 0 rows.
 */
package com.solrifen.emap.dao;

import java.sql.Connection;
import java.sql.SQLException;

import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.Entity;
import self.micromagic.eterna.dao.Parameter;
import self.micromagic.eterna.dao.impl.ScriptParser;
import self.micromagic.eterna.dao.impl.UpdateImpl;
import self.micromagic.eterna.dao.preparer.PreparerManager;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public class EmapUpdate extends UpdateImpl
		implements IEmapDao
{
	/**
	 * 非动态参数试图设置权限的错误代码.
	 */
	private static final String EC_NOT_DYNAMIC = "#E2140200051";

	/**
	 * 操作为update的标识.
	 */
	public static final String OPERATOR_UPDATE = "UPDATE";
	/**
	 * 操作为insert的标识.
	 */
	public static final String OPERATOR_INSERT = "INSERT";
	/**
	 * 操作为delete的标识.
	 */
	public static final String OPERATOR_DELETE = "DELETE";

	private IDaoHelper daoHelper;
	/**
	 * tableName and operator stay null when preChange does not recognise the script.
	 */
	private String tableName;
	private String operator;
	/**
	 * Number of parameters whose permission is checked; for UPDATE and DELETE only those before
	 * WHERE.
	 */
	private int maxParamIndex;
	private Entity verifyEntity;

	public boolean initialize(EternaFactory factory)
			throws EternaException
	{
		if (super.initialize(factory))
		{
			return true;
		}

		DaoTool.fireDaoAfterInit(this);

		return false;
	}
	
	/**
	 * 获取当前对象的tableName.
	 */
	public String getTableName()
	{
		return this.tableName;
	}

	/**
	 * 获取当前对象的operator.
	 */
	public String getOperator()
	{
		return this.operator;
	}

	protected void checkParamPermission(String script)
	{
		// operator only ever holds one of the constants, so identity comparison matches; an INSERT
		// or unset operator takes the full parameter count.
		if (this.getOperator() == OPERATOR_DELETE || this.getOperator() == OPERATOR_UPDATE)
		{
			ScriptParser p = new ScriptParser();
			ScriptParser.Element[] elements = p.parseScript(script, 1);
			int count = 0;
			// 只统计WHERE之前的参数
			for (int i = 0; i < elements.length; i++)
			{
				// Counts elements of type 5 and stops at the first element of type 31 whose text
				// is WHERE.
				if (elements[i].getType() == 5)
				{
					count++;
				}
				else if (elements[i].getType() == 31
						&& "WHERE".equals(elements[i].getText()))
				{
					break;
				}
			}
			this.maxParamIndex = count;
		}
		else
		{
			int count = this.getParameterCount();
			this.maxParamIndex = count;
		}
		// Parameters are one-based, and a mismatch is only logged; the script is kept.
		for (int i = 1; i <= this.maxParamIndex; i++)
		{
			Parameter p = this.getParameter(i);
			if (p.getPermissionSet() != null && !this.isDynamicParameter(i))
			{
				String msg = EC_NOT_DYNAMIC + ' ' + this.getType() + " [" + this.getName()
						+ "]'s parameter [" + p.getName() + "] isn't dynamic, can't set permission.";
				this.log.error(msg);
			}
		}
	}

	protected String preChange(String script)
	{
		// opts is either null or holds four non-null tokens, so indexes 0 to 3 can be read safely.
		String[] opts = splitOpts(script);
		if (opts != null)
		{
			if (opts[0].equalsIgnoreCase(OPERATOR_INSERT))
			{
				if ("into".equalsIgnoreCase(opts[1]))
				{
					this.operator = OPERATOR_INSERT;
					this.tableName = opts[2].toUpperCase();
				}
			}
			else if (opts[0].equalsIgnoreCase(OPERATOR_UPDATE))
			{
				// SET may be the third or fourth token, as in update T set or update T x set; the
				// table is always the second token.
				if ("set".equalsIgnoreCase(opts[2])
						|| "set".equalsIgnoreCase(opts[3]))
				{
					this.operator = OPERATOR_UPDATE;
					this.tableName = opts[1].toUpperCase();
				}
			}
			else if (opts[0].equalsIgnoreCase(OPERATOR_DELETE))
			{
				if ("from".equalsIgnoreCase(opts[1]))
				{
					this.operator = OPERATOR_DELETE;
					this.tableName = opts[2].toUpperCase();
				}
			}
		}
		return super.preChange(script);
	}

	protected void initElse(EternaFactory factory)
	{
		super.initElse(factory);
		this.getDaoHelper().initialize(factory);
	}

	/**
	 * 添加条件配置.
	 */
	public void addConditionConfig(ConditionConfig conf)
	{
		this.getDaoHelper().addConditionConfig(conf);
	}
	
	public IDaoHelper getDaoHelper()
	{
		if (this.daoHelper == null)
		{
			this.daoHelper = new DaoHelperImpl(this);
		}
		return this.daoHelper;
	}

	public Entity getVerifyEntity()
	{
		return verifyEntity;
	}

	public void setSubScript(int index, String subPart, PreparerManager pm)
			throws EternaException
	{
		SubScript tmp = this.getDaoHelper().checkPermissionSub(index, subPart, pm);
		if (tmp == null)
		{
			super.setSubScript(index, subPart, pm);
		}
		else
		{
			super.setSubScript(index, tmp.getSubScript(), tmp.getPreparerManager());
		}
	}

	private void checkColPermission() {
	}
	@Override
   public int executeUpdate(Connection conn) throws SQLException, EternaException
   {
      return executeUpdate(conn, AppData.getCurrentData());
   }


	/**
	 * Returns 0 without running SQL when the before-execute hook vetoes.
	 */
	public int executeUpdate(Connection conn, AppData appData)
			throws SQLException, EternaException
	{
		this.checkColPermission();
		if (!DaoTool.fireDaoBeforeExecute(this, conn))
		{
			return 0;
		}
		this.getDaoHelper().fillSubScript(appData);

		return super.executeUpdate(conn);
	}

	@Override
   public void execute(Connection conn) throws SQLException, EternaException
	{
	   this.checkColPermission();
		if (!DaoTool.fireDaoBeforeExecute(this, conn))
		{
			return;
		}
		AppData appData = AppData.getCurrentData();
		this.getDaoHelper().fillSubScript(appData);

		super.execute(conn);
	}

	public Object create()
			throws EternaException
	{
		EmapUpdate other = new EmapUpdate();
		copy(other);
		return other;
	}
	
	/**
	 * Also copies operator, tableName and maxParamIndex, so a clone keeps the values that
	 * preChange and checkParamPermission worked out.
	 */
	protected void copy(Dao copyObj)
	{
		super.copy(copyObj);
		EmapUpdate other = (EmapUpdate) copyObj;

		other.verifyEntity = this.verifyEntity;
		other.getDaoHelper().copyValues(this.getDaoHelper());

		other.operator = this.operator;
		other.tableName = this.tableName;
		other.maxParamIndex = this.maxParamIndex;
	}

	/**
	 * Tokens end at whitespace, control characters or an opening parenthesis, and empty runs are
	 * skipped. Trace: delete from T gives delete, from and T, with an empty string as the fourth
	 * entry. Scanning stops once four tokens are found. Fewer than three tokens, or a script that
	 * ends in whitespace before a fourth token, yields null.
	 */
	private String[] splitOpts(String script)
	{
		int optCount = 4;
		String[] r = new String[optCount];
		int count = script.length();
		boolean notMatch = false;
		int index = 0;
		int begin = 0;
		for (int i = 0; i < count; i++)
		{
			char c = script.charAt(i);
			if (c > ' ' && c != '(')
			{
				notMatch = true;
				continue;
			}
			if (notMatch)
			{
				r[index++] = script.substring(begin, i);
				if (index >= optCount)
				{
					return r;
				}
				notMatch = false;
			}
			begin = i + 1;
		}
		if (notMatch && index >= optCount - 2)
		{
			r[index++] = script.substring(begin);
			if (index < optCount)
			{
				r[index] = "";
			}
			return r;
		}
		return null;
	}

}
