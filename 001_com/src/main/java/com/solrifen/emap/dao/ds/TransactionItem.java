/*
 * Wraps one connection for one data source, optionally tied to a Spring TransactionStatus and to
 * the session that opened it. The constructor obtains the connection through DataSourceUtils. When
 * checkReadOnly is on, it marks the connection writable if there is a transaction and read-only if
 * not. A non-transactional item replaces a closed connection on demand. endTransaction either
 * releases that connection or commits or rolls back the transaction through the data source's
 * transaction manager. oldItem keeps the item this one shadowed, so the session can put it back in
 * the container.
 */
package com.solrifen.emap.dao.ds;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.TransactionStatus;

import self.micromagic.util.annotation.Config;

class TransactionItem {

	private static final Logger LOG = EmapTool.getLog();

	@Config(
			name = "emap.transaction.checkReadOnly",
			description = "是否要检查数据库连接的readOnly, 并设置成需要的值"
	)
	private static boolean checkReadOnly = true;

	private final TransactionSession session;
	private final TransactionStatus transStatus;
	private final DataSourceItem dataSourceItem;
	private final TransactionItem oldItem;
	private Connection conn;

	static {
		EmapTool.bindConfig();
	}

	public TransactionItem(DataSourceItem item, TransactionSession session,
			TransactionStatus transStatus, TransactionItem oldItem) {
		this.oldItem = oldItem;
		this.dataSourceItem = item;
		this.session = session;
		this.transStatus = transStatus;
		this.conn = DataSourceUtils.getConnection(item.getDataSource());
		try {
			if (this.hasTransaction()) {
				// A SQLException while adjusting readOnly is only logged, so the item is still
				// built with the connection as it is.
				if (checkReadOnly && conn.isReadOnly()) {
					conn.setReadOnly(false);
				}
			} else {
				if (checkReadOnly && !conn.isReadOnly()) {
					conn.setReadOnly(true);
				}
			}
		} catch (SQLException ex) {
			LOG.error("#E2140200091 Error in set readOnly.", ex);
		}
	}

	public String getName() {
		return dataSourceItem.getName();
	}

	public TransactionItem getOldTransactionItem() {
		return oldItem;
	}

	public TransactionSession getTransactionSession() {
		return session;
	}

	public Connection getConnection() {
		// A transactional connection is returned as is; only non-transactional ones are checked
		// for being closed and replaced.
		if (this.hasTransaction()) {
			return this.conn;
		}
		try {
			if (this.conn.isClosed()) {
				DataSource ds = this.dataSourceItem.getDataSource();
				// The closed connection is released before a new one is fetched from the same data
				// source.
				DataSourceUtils.releaseConnection(conn, ds);
				this.conn = DataSourceUtils.getConnection(ds);
			}
		} catch (SQLException ex) {
			throw new ExceptionWrapper(ex);
		}
		return this.conn;
	}

	public boolean hasTransaction() {
		return this.transStatus != null;
	}

	public TransactionStatus getTransactionStatus() {
		return transStatus;
	}

	public void endTransaction(boolean success) {
		if (this.transStatus == null) {
			DataSourceUtils.releaseConnection(conn, this.dataSourceItem.getDataSource());
		} else {
			// A status that is already completed is left alone, so ending twice does not commit or
			// roll back again.
			if (!this.transStatus.isCompleted()) {
				if (success) {
					this.dataSourceItem.getTransactionManager().commit(this.transStatus);
				} else {
					this.dataSourceItem.getTransactionManager().rollback(this.transStatus);
				}
			}
		}
	}

}
