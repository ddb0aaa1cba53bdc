/*
 * Presents query rows as a List in one of two modes: iterator mode, backed by a ResultIterator
 * whose rows RowDataHelper converts on demand, and list mode, once listResult is non-null. In
 * iterator mode most List operations throw UnsupportedOperationException, while size, counts, the
 * first row and iteration ask the ResultIterator. storeAll, clear and deserialization switch to
 * list mode; preFetchRows does so only for small results. Serialization writes rows as a list, so
 * a read-back result is always in list mode.
 */
package com.solrifen.emap.model2;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.dom4j.Element;
import org.slf4j.Logger;

import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.model.AppDataLogExecute;
import self.micromagic.eterna.search.SearchResult;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.converter.ValueConverter;

/**
 * 数据库查询的结果。
 * 
 *
 * @param <T> 查询结果的行类型
 */
public class QueryResult<T>
		implements List<T>, Externalizable, AppDataLogExecute.BeanPrinter {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = EmapTool.createSlf4jLogger();

	/**
	 * 序列化时最大保存的结果数
	 */
	public static final int MAX_STORE_ITEM_COUNT = 0x40000;

	/**
	 * Non-null means list mode, and row access then ignores resultItr.
	 */
	private transient List<T> listResult;
	private transient ResultIterator resultItr;
	private transient ValueConverter specialConverter;
	private transient RowDataHelper<T> rowData;
	/**
	 * -1 means unknown; read only in list mode, where isTotalCountAvailable compares against it.
	 */
	private transient int totalCount = -1;
	private int pageNum;
	private int pageSize;

	public QueryResult() {
	}

	/**
	 * List mode with an empty list and no iterator, so changeType to a different type throws.
	 */
	public QueryResult(Class<T> type) {
		listResult = new ArrayList<T>();
		rowData = new RowDataHelper<T>(type, null);
	}

	public QueryResult(Class<T> type, ResultIterator resultItr) {
		this.resultItr = resultItr;
		this.changeType(type);
	}

	public QueryResult(Class<T> type, ResultIterator resultItr,
			ValueConverter specialConverter) {
		this.specialConverter = specialConverter;
		this.resultItr = resultItr;
		this.changeType(type);
	}

	/**
	 * Shares other's ResultIterator or its very list object instead of copying rows;
	 * specialConverter only takes effect in iterator mode, since list mode reuses other's rowData.
	 */
	public QueryResult(Class<T> type, QueryResult<T> other,
			ValueConverter specialConverter) {
		if (other.resultItr != null) {
			this.specialConverter = specialConverter;
			this.resultItr = other.resultItr;
			this.changeType(type);
		} else {
			this.listResult = other.listResult;
			this.rowData = other.rowData;
			this.totalCount = other.totalCount;
		}
		this.pageNum = other.pageNum;
		this.pageSize = other.pageSize;
	}

	/**
	 * Both return null here, so print adds no extParams element.
	 */
	public Object getExtParam(String name) {
		return null;
	}
	public Map<String, Object> getExtParams() {
		return null;
	}

	/**
	 * 将这个结果类型转为另一个类型，内部数据不会被转成其他类型。
	 *
	 * @param type 要转成的类型
	 */
	@SuppressWarnings("unchecked")
	public <V> QueryResult<V> changeType(Class<V> type) {
		// The same Class object returns this unchanged; otherwise a new RowDataHelper with the
		// current specialConverter replaces the old one, and this object is returned under the new
		// type, or an exception is thrown when there is no iterator.
		if (this.rowData != null && this.rowData.getType() == type) {
			return (QueryResult<V>) this;
		}
		if (this.resultItr == null) {
			throw new EternaException("The result is created by self, "
					+ "can't change type.");
		}
		this.rowData = (RowDataHelper<T>) (RowDataHelper<?>) new RowDataHelper<V>(type, this.specialConverter);
		return (QueryResult<V>) this;
	}

	/**
	 * Used by toArray and get to turn iterator mode into list mode when the result is small; it
	 * logs an error on each call made while still in iterator mode.
	 */
	private void preFetchRows() {
		if (this.listResult == null) {
			LOG.error("The query result need use iterator.");
			// At most 20 rows (1 in debug) are fetched this way: a count of 15 fills a 15-row list
			// through preFetch(1) to preFetch(15), while a count of 50 or an unknown negative
			// count leaves listResult null and the caller throws.
			int maxSize = EmapContext.isDebug() ? 1 : 20;
			try {
				int count = this.resultItr.getCount();
				if (count >= 0 && count <= maxSize) {
					listResult = new ArrayList<T>(count + 2);
					if (this.resultItr.isTotalCountAvailable()) {
						totalCount = this.resultItr.getTotalCount();
					}
					for (int i = 1; i <= count; i++) {
						listResult.add(this.rowData.checkRowType(
								this.resultItr.preFetch(i)));
					}
				}
			} catch (SQLException ex) {
				throw new ExceptionWrapper(ex);
			}
		}
	}

	/**
	 * 获取结果的行数。
	 */
	public int size() {
		if (this.listResult != null) {
			return this.listResult.size();
		}
		try {
			return this.resultItr.getCount();
		} catch (SQLException ex) {
			throw new ExceptionWrapper(ex);
		}
	}

	/**
	 * 设置结果的总条数。
	 */
	public void setTotalCount(int count) {
		// Ignored in iterator mode, where the total comes from the ResultIterator.
		if (this.listResult != null) {
			this.totalCount = count;
		}
	}

	/**
	 * 获取结果的总条数。
	 */
	public int getTotalCount() {
		if (this.listResult != null) {
			return this.totalCount;
		}
		try {
			return this.resultItr.getTotalCount();
		} catch (SQLException ex) {
			throw new ExceptionWrapper(ex);
		}
	}

	/**
	 * 判断是否可以获取结果的总条数。
	 */
	public boolean isTotalCountAvailable() {
		if (this.listResult != null) {
			return totalCount != -1;
		}
		try {
			return this.resultItr.isTotalCountAvailable();
		} catch (SQLException ex) {
			throw new ExceptionWrapper(ex);
		}
	}

	/**
	 * 判断进行列表的查询时是否还有后续的数据。
	 */
	public boolean hasMoreRecord() {
		// Depends on resultItr, not listResult, so a result stored by storeAll still reports the
		// iterator's answer, while one built in list mode reports false.
		if (this.resultItr != null) {
			try {
				return this.resultItr.hasMoreRecord();
			} catch (SQLException ex) {
				throw new ExceptionWrapper(ex);
			}
		}
		return false;
	}

	/**
	 * 返回查询结果的页码.
	 * 
	 * @return 页码
	 */
	public int getPageNum() {
		return pageNum;
	}

	/**
	 * 设置查询结果的页码.
	 * 
	 * @param num 页码
	 */
	public void setPageNum(int num) {
		this.pageNum = num;
	}

	/**
	 * 返回查询结果的页大小.
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * 设置查询结果的页大小.
	 * 
	 * @param size 页大小
	 */
	public void setPageSize(int size) {
		this.pageSize = size;
	}

	/**
	 * 返回总页数。
	 */
	public int getTotalPage() {
		if (this.isTotalCountAvailable()) {
			// The page count comes from SearchResult.getTotalPage using the total and pageSize; -1
			// when the total is unknown.
			return SearchResult.getTotalPage(this.getTotalCount(), pageSize);
		}
		return -1;
	}

	/**
	 * 返回第一条结果的数据行。
	 */
	public T getFirst() {
		if (this.listResult != null) {
			return this.listResult.isEmpty() ? null : this.listResult.get(0);
		}
		try {
			return this.rowData.checkRowType(this.resultItr.preFetch(1));
		} catch (SQLException ex) {
			throw new ExceptionWrapper(ex);
		}
	}

	/**
	 * 获取结果是否为空。
	 */
	public boolean isEmpty() {
		if (this.listResult != null) {
			return this.listResult.isEmpty();
		}
		// Asks the ResultIterator currently held, which iterator() replaces with a copy each time
		// it hands one out.
		return !this.resultItr.hasNext();
	}

	/**
	 * 尝试将查询结果存入到result中, 以避免之后可能产生的问题.
	 */
	public void storeAll(int maxCount) {
		// Copies rows into a list so later calls no longer depend on the ResultIterator; a result
		// already in list mode is left as is.
		if (this.listResult == null) {
			int itemCount = -1;
			try {
				if (this.resultItr.isTotalCountAvailable()) {
					totalCount = this.resultItr.getTotalCount();
				}
				itemCount = this.resultItr.getCount();
				// A limit of zero, a negative limit or one above MAX_STORE_ITEM_COUNT becomes
				// 0x40000 (262144); rows past the limit are dropped after an error log. For
				// example, storeAll(100) on 150 rows keeps the first 100.
				maxCount = maxCount <= 0 || maxCount > MAX_STORE_ITEM_COUNT
						? MAX_STORE_ITEM_COUNT : maxCount;
			} catch (SQLException ex) {
				throw new ExceptionWrapper(ex);
			}
			final int tmpMax = maxCount;

			List<T> tmp = new ArrayList<T>(
					itemCount > 0 ? itemCount : 32);
			// Reads through iterator(), so when copy() succeeds resultItr is left at a fresh copy
			// for later readers.
			Iterator<T> itr = this.iterator();
			int count = 0;
			while (itr.hasNext()) {
				tmp.add(itr.next());
				if (++count >= tmpMax) {
					LOG.error("The item count is more then [" + tmpMax + "].");
					break;
				}
			}
			this.listResult = tmp;
		}
	}

	public Iterator<T> iterator() {
		if (this.listResult != null) {
			return this.listResult.iterator();
		}
		// Hands out the held ResultIterator and keeps a copy of it for the next caller: the first
		// call returns the original and stores copy A, and the second returns A and stores copy B.
		// If copy() returns null, every caller gets the same iterator and they consume it
		// together.
		ResultIterator old = this.resultItr;
		ResultIterator tmp = this.resultItr.copy();
		if (tmp != null) {
			this.resultItr = tmp;
		}
		return new QueryResultIterator<T>(old, this.rowData);
	}

	public Object[] toArray() {
		this.preFetchRows();
		if (this.listResult != null) {
			return this.listResult.toArray();
		}
		throw new UnsupportedOperationException();
	}

	public <E> E[] toArray(E[] a) {
		this.preFetchRows();
		if (this.listResult != null) {
			return this.listResult.toArray(a);
		}
		throw new UnsupportedOperationException();
	}

	public boolean add(T e) {
		if (this.listResult != null) {
			// Only add converts through checkRowType; addAll, set and add at an index store
			// elements as given.
			return this.listResult.add(this.rowData.checkRowType(e));
		}
		throw new UnsupportedOperationException();
	}

	public boolean addAll(Collection<? extends T> c) {
		if (this.listResult != null) {
			return this.listResult.addAll(c);
		}
		throw new UnsupportedOperationException();
	}

	public boolean addAll(int index, Collection<? extends T> c) {
		if (this.listResult != null) {
			return this.listResult.addAll(index, c);
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * In iterator mode this switches to an empty list, but resultItr is kept, so hasMoreRecord
	 * still consults it.
	 */
	public void clear() {
		if (this.listResult != null) {
			this.listResult.clear();
		} else {
			this.listResult = new ArrayList<T>();
		}
	}

	/**
	 * 不要使用这个方法获取数据, 否则可能出错.
	 */
	@Deprecated
	public T get(int index) {
		// Works only in list mode or when preFetchRows could cache every row.
		this.preFetchRows();
		if (this.listResult != null) {
			return this.listResult.get(index);
		}
		throw new UnsupportedOperationException("Please use iterator.");
	}

	public T set(int index, T element) {
		if (this.listResult != null) {
			return this.listResult.set(index, element);
		}
		throw new UnsupportedOperationException();
	}

	public void add(int index, T element) {
		if (this.listResult != null) {
			this.listResult.add(index, element);
			return;
		}
		throw new UnsupportedOperationException();
	}

	public T remove(int index) {
		if (this.listResult != null) {
			return this.listResult.remove(index);
		}
		throw new UnsupportedOperationException();
	}

	public ListIterator<T> listIterator() {
		if (this.listResult != null) {
			return this.listResult.listIterator();
		}
		throw new UnsupportedOperationException();
	}

	public ListIterator<T> listIterator(int index) {
		if (this.listResult != null) {
			return this.listResult.listIterator(index);
		}
		throw new UnsupportedOperationException();
	}

	public List<T> subList(int fromIndex, int toIndex) {
		if (this.listResult != null) {
			return this.listResult.subList(fromIndex, toIndex);
		}
		throw new UnsupportedOperationException();
	}

	public boolean contains(Object o) {
		throw new UnsupportedOperationException();
	}

	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public int indexOf(Object o) {
		throw new UnsupportedOperationException();
	}

	public int lastIndexOf(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void print(AppDataLogExecute.Printer printer, Element parent, Object value)
			throws Exception {
		Element node = parent.addElement("query-result");
		node.addAttribute("rowType", rowData.getType().getCanonicalName());
		node.addAttribute("size", Integer.toString(this.size()));
		node.addAttribute("pageNumber", Integer.toString(this.getPageNum()));
		node.addAttribute("pageSize", Integer.toString(this.getPageSize()));
		node.addAttribute("totalCount", Integer.toString(this.getTotalCount()));

		Map<String, Object> extParams = getExtParams();
		if (extParams != null) {
			Element tmp = node.addElement("extParams");
			printer.printObject(tmp, extParams);
		}
	}

	public void writeExternal(ObjectOutput out)
			throws IOException {
		// Write order, read back by readExternal: converter or null, row type, total count, then
		// the row list.
		boolean listType = this.listResult != null;
		if (this.specialConverter instanceof Serializable) {
			out.writeObject(this.specialConverter);
		} else {
			out.writeObject(null);
		}
		out.writeObject(this.rowData.getType());
		out.writeInt(this.getTotalCount());
		if (listType) {
			out.writeObject(this.listResult);
		} else {
			try {
				// Drains the held ResultIterator with hasNextRow/nextRow, converting through
				// checkRowType, so writing consumes that iterator. A known count above 0x40000
				// fails before any row is read, and an unknown count (-1) starts the list at
				// capacity 1024.
				int size = this.resultItr.getCount();
				if (size > MAX_STORE_ITEM_COUNT) {
					throw new IOException("Too large item count ["
							+ size + "].");
				}
				List<T> tmp = new ArrayList<T>(
						size == -1 ? 1024 : size);
				int count = 0;
				while (this.resultItr.hasNextRow()) {
					tmp.add(this.rowData.checkRowType(this.resultItr.nextRow()));
					// count is tested before it is incremented, so the IOException comes on the
					// 262146th row, once more than MAX_STORE_ITEM_COUNT rows have been added.
					if (count++ > MAX_STORE_ITEM_COUNT) {
						throw new IOException("Too large item count ["
								+ "more then " + count + "].");
					}
				}
				out.writeObject(tmp);
			} catch (SQLException ex) {
				throw new ExceptionWrapper(ex);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		Object tmp = in.readObject();
		Class<T> type;
		// A leading null or ValueConverter is the converter slot written by writeExternal; any
		// other first object is taken as the row type directly.
		if (tmp == null || tmp instanceof ValueConverter) {
			this.specialConverter = (ValueConverter) tmp;
			type = (Class<T>) in.readObject();
		} else {
			type = (Class<T>) tmp;
		}
		// The RowDataHelper is built without the converter and resultItr stays null, so the result
		// is in list mode and changeType to another type throws.
		this.rowData = new RowDataHelper<T>(type, null);
		this.totalCount = in.readInt();
		this.listResult = (List<T>) in.readObject();
	}

	public static boolean isValidType(Class<?> type) {
		return RowDataHelper.initType(null, type, null);
	}

}
