/*
 * Formats a column by replacing its value with a key-to-value map taken from another action's
 * query results. initialize checks the four required attributes once. format first looks for a
 * cache already stored for the current row. When there is none, readData gathers this row's link
 * value plus those of following rows through the iterator's prefetch, and executeAction runs the
 * referenced action once for all of them. The grouped result is then stored so later rows in that
 * range are served from it.
 */
package com.solrifen.emap.biz.platform;

import com.solrifen.emap.base.common.EternaTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.QueryResult;
import com.solrifen.emap.model2.action.ActionProxy;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.ResultReader;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.search.ConditionInfo;
import self.micromagic.eterna.security.Permission;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.AbstractResultFormat;
import self.micromagic.util.StringTool;

/**
 * 通过其它Action的查询结果转换列的显示内容.
 * <p>
 * 通过指定的actionRef,查出查询结果集合,将其中的key,value转换为转换列的key-value的结果集合
 * <ul>
 * 	<li>actionRef -- 需要转换列的配置中,引用其它Action的引用名称</li>
 * 	<li>linkFlag -- 需要转换列和其它Action查询结果集合的连接标识</li>
 * 	<li>keyFlag  -- 需要转换列一个结果键标识</li>
 * 	<li>valueFlag  -- 需要转换列另一个结果键标识</li>
 * 	<li>cacheCount  -- 缓存的记录数量(默认为32条)</li>
 * </ul>
 * 
 * 运行时,使用懒惰加载和预缓存的模式,当需要显示列时,会通过配置的actionRef的action获得结果集合,并将其结果作为缓存
 *
 */
public class Row2ColumnFormat extends AbstractResultFormat 
{
	public boolean initialize(EternaFactory factory) 
	{
		// app doubles as the initialized flag: once it is set, later calls return true and
		// attributes are not read again.
		if (this.app != null) 
		{//如果不为空
			return true;
		}
		this.app = AppManager.currentApp();
		this.actionRef = ((String)getAttribute("actionRef"));
		if (StringTool.isEmpty(this.actionRef)) 
		{
			throw new EternaException("#E2140600019 Not found attribute [actionRef].");
		}
		this.linkFlag = ((String)getAttribute("linkFlag"));
		if (StringTool.isEmpty(this.linkFlag)) 
		{
			throw new EternaException("#E2140600019 Not found attribute [linkFlag].");
		}
		this.keyFlag = ((String)getAttribute("keyFlag"));
		if (StringTool.isEmpty(this.keyFlag)) 
		{
			throw new EternaException("#E2140600019 Not found attribute [keyFlag].");
		}
		this.valueFlag = ((String)getAttribute("valueFlag"));
		if (StringTool.isEmpty(this.valueFlag)) 
		{
			throw new EternaException("#E2140600019 Not found attribute [valueFlag].");
		}
		String tmpCount = (String)getAttribute("cacheCount");
		// cacheCount stays 32 unless the attribute is given; a non-numeric value throws
		// NumberFormatException.
		if (!StringTool.isEmpty(tmpCount)) 
		{
			this.cacheCount = Integer.parseInt(tmpCount);
		}
		return false;
	}
	
	public Object format(Object obj, ResultRow row, ResultReader reader, Permission permission) 
	{	
		if (obj == null) 
		{
			return null;
		}
		try 
		{
			AppData appData = AppData.getCurrentData();
			ResultIterator ritr = row.getResultIterator();
			int rowNum = row.getRowNum();
			Map<Object, Map<Object, Object>> cache = (Map)EternaTool.getResultLinkCache(rowNum, ritr, appData);
			if (cache == null) //判断是否在缓存里面
			{ 
				cache = readData(obj, rowNum, reader, ritr, appData);
			}
			// The result is the key-to-value map for this link value, or null when the action
			// returned no row carrying it.
			return cache.get(obj);
		} 
		catch (SQLException ex) 
		{
			throw new ExceptionWrapper(ex);
		}
	}
	
	/**
	 * 进行缓存的填充
	 */
	private Map<Object, Map<Object, Object>> readData(Object currentId, int rowNum, ResultReader reader, ResultIterator ritr, AppData appData) throws SQLException 
	{
		List<Object> linkList = new ArrayList(this.cacheCount);
		linkList.add(currentId);
		ResultRow cRow = ritr.getCurrentRow();
		int currentNum;
		// The iterator's current row may lag behind the formatted row; 0 is used when the iterator
		// has no current row.
		if (cRow == null) 
		{
			currentNum = 0;
		} 
		else
		{
			currentNum = cRow.getRowNum();
		}
		int readedCount = 1; //已读取记录的个数
		// Prefetching happens only when the iterator is not already past this row; otherwise only
		// the current value is queried.
		if (currentNum <= rowNum) 
		{
			int rCount = this.cacheCount;
			// The batch grows further down the result: with rowNum 150 and cacheCount 32, up to
			// 512 links are gathered, while a cacheCount of 100 or more is kept as is.
			if ((rowNum > CACHE_UP_ROW_NUM_GAP) && (rCount < CACHE_UP_ROW_NUM_GAP)) 
			{
				rCount = UP_CACHE_COUNT;
			}
			int tmpCount = 1; //有效预读条数
			while (tmpCount < rCount) //小于缓存个数
			{
				// The offset is the distance from the iterator's current row number to row rowNum
				// + readedCount. For example, rowNum 5 with currentNum 5 fetches offsets 1, 2 and
				// so on.
				ResultRow tmpRow = ritr.preFetch(readedCount + rowNum - currentNum); //预读加载
				if (tmpRow == null) 
				{
					break;
				}
				// Rows with a null link value still count as read, so the cached range covers
				// them, but they don't count toward the batch size.
				readedCount++;
				Object tmpObj = tmpRow.getObject(reader.getName());
				if (tmpObj != null) 
				{
					linkList.add(tmpObj);
					tmpCount++;
				}
			}
		}
		Map<Object, Map<Object, Object>> cache = executeAction(linkList.toArray(new Object[linkList.size()]));
		// The cache is registered for rows from rowNum to rowNum + readedCount; for example,
		// rowNum 5 with two more rows read gives 5 to 8.
		EternaTool.setResultLinkCache(rowNum, readedCount + rowNum, ritr, cache, appData);
		return cache;
	}
	
	 /**
	  * 执行引用的action, 按连接标识整理出key-value结果
	  */
	private Map<Object, Map<Object, Object>> executeAction(Object[] links) throws SQLException 
	{
		ActionProxy proxy = this.actionProxy;
		// The proxy is built and initialized on first use and reused by every later batch.
		if (proxy == null)
		{
			proxy = new ActionProxy(this.actionRef, this.app.getAppContext(), false, null);
			proxy.init();
			this.actionProxy = proxy;
		}
		IEmapAction<QueryResult<ResultRow>> action = proxy.getAction(ResultRow.class); //获取action
		// One condition on linkFlag carries all link values, duplicates included, using the
		// builder named by BUILDER_MULTI_EQUAL.
		List<?> querySetting = Collections.singletonList(new ConditionInfo(this.linkFlag, null, links, BUILDER_MULTI_EQUAL)); //搜索条件
		
		DaoParam param = new DaoParam();
		// All rows are read and no total count is computed.
		param.setAllRow(true);
		param.setTotalCountModel(DaoParam.TOTAL_COUNT_MODEL_NONE);
		param.addParam(DaoParam.QUERY_SETTING_FLAG, querySetting);
		QueryResult<ResultRow> result = action.execute(param);
		Map<Object, Map<Object, Object>> cache = new HashMap();
		for (ResultRow row : result) 
		{
			Object link = row.getSmartValue(this.linkFlag, false);
			Map<Object, Object> tmp = cache.get(link);
			if (tmp == null)
			{
				tmp = new HashMap();
				cache.put(link, tmp);
			}
			Object key = row.getSmartValue(this.keyFlag, false);
			Object value = row.getSmartValue(this.valueFlag, false);
			// Rows are grouped by link value; a repeated key under the same link keeps the value
			// from the later row.
			tmp.put(key, value);
		}
		return cache;
	}
	
	public boolean useEmptyString() { return false; }
	
	private static final int CACHE_UP_ROW_NUM_GAP = 100;
	private static final int UP_CACHE_COUNT = 512;
	private static final String BUILDER_MULTI_EQUAL = "m_value_equal";
	private IEmapApp app;
	private String actionRef;
	private String linkFlag;
	private String keyFlag;
	private String valueFlag;
	private int cacheCount = 32;
	private ActionProxy actionProxy;
}
