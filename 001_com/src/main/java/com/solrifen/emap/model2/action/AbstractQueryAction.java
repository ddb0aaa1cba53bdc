/*
 * Base for query actions that run an eterna Query through the DAO service and wrap the rows in a
 * QueryResult typed by rowType. Each public entry point turns its input into a DaoParam and
 * reaches executeQuery(param, useResultIterator). That method temporarily publishes the param and
 * this action in the current AppData caches, then restores the earlier values. Subclasses supply
 * the Query and say whether the action is a single-row get; a get forces a one-row page with no
 * total count.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.IQueryAction;
import com.solrifen.emap.model2.QueryResult;

import java.sql.SQLException;
import java.util.Map;

import self.micromagic.eterna.dao.Query;
import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.model.AppData;

/**
 * 抽取的查询 Action 的基类
 * 
 */
public abstract class AbstractQueryAction<T> extends BaseAction implements IQueryAction<T>, ISysConst {

	protected Class<T> rowType;

	protected AbstractQueryAction(Class<T> rowType) {
		// With no row type given, rows default to Map.
		this.rowType = rowType == null ? (Class<T>) Map.class : rowType;
	}

	/**
	 * 判断 action 类型是否是 get
	 * 
	 * @return
	 */
	protected abstract boolean isGetType();

	/**
	 * 获取 query 对象
	 * 
	 * @return
	 */
	protected abstract Query getQuery(DaoParam param);

	@Override
	public QueryResult<T> execute(Object... params) {
		DaoParam param = this.makeParam(params);
		return executeQuery(param);
	}

	@Override
	public QueryResult<T> executeQuery(Map<String, ?> params) {
		DaoParam p = new DaoParam();
		p.setParams(params);
		return this.executeQuery(p);
	}

	@Override
	public QueryResult<T> executeQuery(DaoParam param) {
		return (QueryResult<T>) executeQuery(param, false);
	}

	@Override
	public long totalCount(Map<String, ?> params) {
		DaoParam p = new DaoParam();
		p.setParams(params);
		return this.totalCount(p);
	}

	@Override
	public long totalCount(DaoParam param) {
		// This changes the caller's DaoParam, which stays in count-only mode afterwards.
		param.setOnlyTotalCount(true);
		try {
			ResultIterator result = (ResultIterator) executeQuery(param, true);
			// -1 means the query gave no iterator; for a get, any count of 1 or more is capped to
			// 1 (5 becomes 1), while 0 and -1 stay as they are.
			long r = result == null ? -1 : result.nextRow().getLong(1);
			return this.isGetType() && r >= 1 ? 1 : r;
		} catch (SQLException ex) {
			throw new ExceptionWrapper(ex);
		}
	}

	protected Object executeQuery(DaoParam param, boolean useResultIterator) {
		Query query = this.getQuery(param);
		AppData appData = AppData.getCurrentData();
		// The earlier cache values are saved so that a nested call made during this query leaves
		// the outer param and action in place once the finally block runs.
		Object oldParam = appData.caches[EMAP_PARAM];
		Object oldAction = appData.caches[EMAP_ACTION];
		ResultIterator result;
		try {
			boolean typeGET = this.isGetType();
			if (typeGET) {
				// A get reads only the first page, with a page size of one and total counting
				// turned off.
				param.setPageNum(query.getFactory().getSearchAttributes().pageStart);
				param.setPageSize(1);
				query.setTotalCountModel(DaoParam.TOTAL_COUNT_MODEL_NONE);
			}
			appData.caches[EMAP_PARAM] = param;
			appData.caches[EMAP_ACTION] = this;
			this.daoService.setParams(query, param.getParams(false), appData);
			result = this.daoService.doQueryWithEnv(param, query, appData);
			// Count callers receive the raw iterator and skip the QueryResult wrapping and page
			// settings.
			if (useResultIterator) {
				return result;
			}
			if (result == null) {
				return null;
			}
			QueryResult<T> qResult = new QueryResult<T>(this.rowType, result);
			if (typeGET) {
				qResult.setPageNum(DaoParam.PAGE_START_NUM);
				qResult.setPageSize(1);
				// The total is set to 1 only when the single row exists; an empty get result keeps
				// its default total.
				if (!qResult.isEmpty()) {
					qResult.setTotalCount(1);
				}
			} else {
				// Only positive page numbers and sizes are copied; with size 0 and isAllRow false,
				// the result reports a page size of 1000.
				if (param.getPageNum() > 0) {
					qResult.setPageNum(param.getPageNum());
				}
				if (param.getPageSize() > 0) {
					qResult.setPageSize(param.getPageSize());
				} else if (!param.isAllRow()) {
					qResult.setPageSize(1000);
				}
			}
			return qResult;
		} finally {
			appData.caches[EMAP_PARAM] = oldParam;
			appData.caches[EMAP_ACTION] = oldAction;
		}
	}

	@Override
	public IEmapModel getResultModel() {
		return this.getModel();
	}
}
