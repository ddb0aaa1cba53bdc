/*
 * Walks a ResultIterator for QueryResult.iterator: hasNext asks the ResultIterator, and next reads
 * nextRow and converts it through RowDataHelper.getRowData, rethrowing SQLException as
 * ExceptionWrapper. Removal is not supported.
 */
package com.solrifen.emap.model2;

import com.solrifen.emap.base.core.ExceptionWrapper;

import java.sql.SQLException;
import java.util.Iterator;

import self.micromagic.eterna.dao.ResultIterator;

/**
 * QueryResult的迭代器。
 * 
 * 
 * @param <T> 查询结果的行类型
 */
class QueryResultIterator<T>
		implements Iterator<T> {

	private final ResultIterator result;
	private final RowDataHelper<T> rowData;

	public QueryResultIterator(ResultIterator result, RowDataHelper<T> rowData) {
		this.result = result;
		this.rowData = rowData;
	}

	public boolean hasNext() {
		return this.result.hasNext();
	}

	public T next() {
		try {
			return this.rowData.getRowData(this.result.nextRow());
		} catch (SQLException ex) {
			throw new ExceptionWrapper(ex);
		}
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

}
