/*
 * Runs an Eterna query whose columns, ordering, paging and count-only mode come from the DaoParam
 * stored in the current AppData caches at EMAP_PARAM. An execution first fires the DAO
 * before-execute hook. It then applies columns and order and resolves paging against a configured
 * default page size. The lazily created helper fills sub-scripts, and then the page query, the
 * count query or the hold-connection query runs. In prepare mode execution stops after sub-scripts
 * are filled, by throwing the shared PREPARE_FLAG. The static default page size comes from
 * configuration and is captured in each DaoParam on first use.
 */
package com.solrifen.emap.dao;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.ISysConst;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;

import self.micromagic.eterna.dao.CustomResultIterator;
import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.ResultReaderManager;
import self.micromagic.eterna.dao.impl.QueryImpl;
import self.micromagic.eterna.dao.preparer.PreparerManager;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.search.SearchAttributes;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.annotation.Config;
import self.micromagic.util.ref.ObjectRef;

public class EmapQuery extends QueryImpl
		implements IEmapDao, ISysConst
{
	private static final Logger LOG = EmapTool.createSlf4jLogger(); 
	static
	{
		EmapTool.bindConfig();
	}

	/**
	 * 设置Query时没有进行分页的错误代码.
	 */
	private static final String EC_NONE_PAGE =  "#E2140200032";

	/**
	 * 在预处理的模式下使用的异常实例.
	 */
	public static final EternaException PREPARE_FLAG = new EternaException();

	/**
	 * 缺省的分页设置，如果为null则需要强制加分页。
	 */
	private static Integer defaultPageSize;

	/**
	 * Taken from the factory in initElse; initPageInfo reads pageStart from it, and copy shares it
	 * with clones.
	 */
	private SearchAttributes searchAttrs;
	private IDaoHelper daoHelper;

	/**
	 * When true, executions throw PREPARE_FLAG after sub-scripts are filled, so no SQL is sent.
	 */
	private boolean prepareMode;

	/**
	 * The after-init event fires only when super.initialize returns false; a true result is passed
	 * back without firing it.
	 */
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

	protected void initElse(EternaFactory factory)
			throws EternaException
	{
		super.initElse(factory);

		this.getDaoHelper().initialize(factory);
		this.searchAttrs = factory.getSearchAttributes();
	}

	protected void checkParamPermission(String script)
	{
	}

	public void setPreparedSQL(String script)
			throws EternaException
	{
		super.setPreparedScript(script);
	}

	/**
	 * 添加条件配置.
	 */
	public void addConditionConfig(ConditionConfig conf)
	{
		this.getDaoHelper().addConditionConfig(conf);
	}

	private void initColPermission() 
	{
	}

	/**
	 * Created lazily and bound to this query, so a clone made by create gets its own helper on
	 * first access, and copy then loads values into it.
	 */
	public IDaoHelper getDaoHelper()
	{
		if (this.daoHelper == null)
		{
			this.daoHelper = new DaoHelperImpl(this);
		}
		return this.daoHelper;
	}
	
	/**
	 * The helper may return a replacement sub-script and preparer manager; null keeps the ones
	 * passed in.
	 */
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
	
   /**
    * Overrides the total-count model only when the param carries one; otherwise the model already
    * set on the query stays.
    */
   private void checkTotalCountModel(DaoParam daoParam) 
   {
      if (daoParam != null) {
         Integer model = daoParam.getTotalCountModel();
         if (model != null) {
            this.setTotalCountModel(model.intValue());
         }
      }
   }

   @Override
   public ResultIterator executeQuery(Connection conn) 
         throws SQLException, EternaException
   {
      return executeQuery(conn, AppData.getCurrentData());
   }
   
	/**
	 * Returns null without running SQL when the before-execute hook vetoes. A count-only request
	 * always takes the paged branch and runs the count query instead of the page query.
	 */
	public ResultIterator executeQuery(Connection conn, AppData appData)
			throws SQLException, EternaException
	{
		this.initColPermission();
		if (!DaoTool.fireDaoBeforeExecute(this, conn))
		{
			return null;
		}
		
		boolean onlyTotal = this.initColumnFromParam(appData);
		DaoParam daoParam = (DaoParam) appData.caches[EMAP_PARAM];
		
		this.checkTotalCountModel(daoParam);
		// 如果获取了所有记录，则不设置分页信息
		this.checkPageSetting(daoParam);
		ResultIterator result;
		// checkPageSetting may have set allRow just above, and that moves the call to the
		// hold-connection branch, where no paging is applied.
		if (onlyTotal || daoParam == null || !daoParam.isAllRow())
		{
			this.initPageInfo(daoParam);
			this.getDaoHelper().fillSubScript(appData);
			// Thrown after paging and sub-scripts are set up, so a prepare-mode caller sees the
			// query in its final shape.
			if (this.prepareMode)
			{
				throw PREPARE_FLAG;
			}
			if (onlyTotal)
			{
				result = this.getCountQuery().executeQuery(conn);
			}
			else
			{
				result = super.executeQuery(conn);
			}
		}
		else
		{
			// preInit is false because the hook, columns and count model were already handled
			// above.
			result = this.executeQueryHoldConnection0(conn, false, appData);
		}
		return result;
	}
	
   /**
    * Acts only when the page size equals 1000. A negative default switches the param to all rows.
    * A non-negative default replaces the page size and still logs the error. With no default,
    * debug mode throws the error and other modes only log it.
    */
   private void checkPageSetting(DaoParam param) {
      if (param != null && param.getPageSize() == 1000) {
         Integer defaultSize = getDefaultPageSize(param);
         if (defaultSize != null && defaultSize.intValue() < 0) {
            param.setAllRow(true);
         } else {
            boolean debugFlag = EmapContext.isDebug();
            StringAppender buf = StringTool.createStringAppender(256);
            buf.append(EC_NONE_PAGE)
               .append(" Need give parameter [pageNumber] or invoke [daoParam.setAllRow(true)]")
               .append(" before execute query [").append(this.getName()).append("]. (")
               .append(debugFlag ? "在开发模式下，" : "").append("查询时需要添加分页参数或在代码中设置获取所有记录)");
            if (defaultSize != null) {
               param.setPageSizeByDefault(defaultSize);
            } else {
               if (debugFlag) {
                  throw new EternaException(buf.toString());
               }
            }
            
            LOG.error(buf.toString());
         }
      }
   }
	
	/**
	 * With preInit true it repeats the hook, the column setup and the count-model check that
	 * executeQuery does; unlike executeQuery it never checks page settings or applies paging.
	 */
	private ResultIterator executeQueryHoldConnection0(Connection conn, boolean preInit, AppData appData)
			throws EternaException, SQLException
	{
		if (preInit)
		{
			this.initColPermission();
			if (!DaoTool.fireDaoBeforeExecute(this, conn))
			{
				return null;
			}
			this.initColumnFromParam(appData);
			this.checkTotalCountModel((DaoParam) appData.caches[EMAP_PARAM]);
		}
		this.getDaoHelper().fillSubScript(appData);
		if (this.prepareMode)
		{
			throw PREPARE_FLAG;
		}
		return super.executeQueryHoldConnection(conn);
	}

	@Override
	public ResultIterator executeQueryHoldConnection(Connection conn)
			throws SQLException, EternaException
	{
		return this.executeQueryHoldConnection0(conn, true, AppData.getCurrentData());
	}
	
	/**
	 * 使用DaoParam中的配置设置分页信息.
	 */
	private void initPageInfo(DaoParam daoParam)
	{
		// Example: with pageStart 1, pageNum 3 and pageSize 20, startPage is 2, startRow is 40,
		// maxCount is 20 and the start row is 41, since it is one-based. A pageNum below pageStart
		// falls back to the first page, and a page size of zero or less leaves paging untouched.
		if (daoParam != null)
		{
			if (daoParam.getPageSize() > 0)
			{
				int startPage = 0;
				if (daoParam.getPageNum() >= this.searchAttrs.pageStart)
				{
					// 设置起始页为0
					startPage = daoParam.getPageNum() - this.searchAttrs.pageStart;
				}
				int startRow = startPage * daoParam.getPageSize();
				this.setMaxCount(daoParam.getPageSize());
				this.setStartRow(startRow + 1);
			}
		}
	}
	
	/**
	 * 从传入的AppData中查找查询条件中的指定参数，并根据查找的结果对当前查询设置字段，排序和是否只查找总记录数。
	 * 
	 * @return 是否只查找总记录数
	 */
	private boolean initColumnFromParam(AppData appData)
	{
		DaoParam p = (DaoParam) appData.caches[EMAP_PARAM];
		
		// Without a DaoParam nothing changes and the full query runs, not the count.
		if (p == null)
		{
			return false;
		}
		
		if (!StringTool.isEmpty(p.getDisplayColumns()))
		{
			// 获取查询时显示字段
			ResultReaderManager m = this.getReaderManager();
			// Display and order columns are comma-separated lists, split into arrays before being
			// applied.
			m.setReaderList(StringTool.separateString(p.getDisplayColumns(), ",", true));
			this.setReaderManager(m);
		}
		
		if (!StringTool.isEmpty(p.getOrderColumns()))
		{
			// 获取查询的排序字段和模式。
			this.setMultipleOrder(StringTool.separateString(p.getOrderColumns(), ",", true));
		}
		
		// 获取查询的返回模式
		return p.isOnlyTotalCount();
	}

	/**
	 * Runs the query against the current AppData and discards the iterator.
	 */
	public void execute(Connection conn)
			throws SQLException, EternaException
	{
		this.executeQuery(conn, AppData.getCurrentData());
	}

	/**
	 * Builds an iterator with the query's readers and no rows, for callers that need a result
	 * without running SQL.
	 */
	ResultIterator getEmptyResult()
	{
		CustomResultIterator tmp = new CustomResultIterator(this.getReaderManager0(null), null);
		// 保证数据可以正常获取，即要mark在数据的前面和后面
		tmp.finishCreateRow();
		return tmp;
	}

	public boolean isPrepareMode()
	{
		return prepareMode;
	}

	public void setPrepareMode(boolean prepareMode)
	{
		this.prepareMode = prepareMode;
	}

	public Object create()
			throws EternaException
	{
		EmapQuery other = new EmapQuery();
		copy(other);
		return other;
	}
	
	/**
	 * Copies the super state, shares searchAttrs and loads this helper's values into the clone's
	 * own helper; prepareMode is not copied, so clones start outside prepare mode.
	 */
	protected void copy(Dao copyObj)
	{
		super.copy(copyObj);
		EmapQuery other = (EmapQuery) copyObj;

		other.searchAttrs = this.searchAttrs;
		other.getDaoHelper().copyValues(this.getDaoHelper());
	}

	/**
	 * 检查DaoParam是否为获取所有记录.
	 */
	static boolean checkAllRow(DaoParam param)
	{
		// Makes the same all-row decision as checkPageSetting without changing the param's allRow
		// flag: true for an explicit all-row param, or for page size 1000 with a negative default.
		boolean result = false;
		if (param != null)
		{
			if (param.isAllRow())
			{
				result = true;
			}
			else
			{
				if (param.getPageSize() == 1000)
				{
					Integer tmp = getDefaultPageSize(param);
					result = tmp != null && tmp.intValue() < 0;
				}
			}
		}
		return result;
	}
	
	/**
	 * 设置缺省的分页大小.
	 */
	@Config(name = "emap.dao.defaultPageSize", description = "默认的分页设置")
	static void setDefaultPageSize(String size)
	{
		// Any parse failure, including null or non-numeric input, clears the default, so unpaged
		// queries then throw in debug mode and only log otherwise.
		try
		{
			defaultPageSize = new Integer(size);
		}
		catch (Exception ex)
		{
			defaultPageSize = null;
			LOG.debug("ignore", ex);
		}
	}
	
	private static Integer getDefaultPageSize(DaoParam param)
	{
		// On the first call the static default is captured in an ObjectRef on the param; later
		// calls for the same param read that ref, not the static field.
		ObjectRef ref = param.defaultPageSize;
		if (ref == null)
		{
			ref = new ObjectRef(defaultPageSize);
			param.defaultPageSize = ref;
		}
		return (Integer) ref.getObject();
	}
}
