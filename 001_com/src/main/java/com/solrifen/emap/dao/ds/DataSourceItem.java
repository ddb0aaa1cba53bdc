/*
 * Holds one named data source entry and lazily resolves its DataSource, its transaction manager
 * and its standard database name. The first two come from Spring beans looked up by name; the last
 * comes from opening one connection. An item built directly from a DataSource has no transaction
 * name and counts as read-only.
 */
package com.solrifen.emap.dao.ds;

import com.solrifen.emap.base.util.SpringUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.transaction.PlatformTransactionManager;

import self.micromagic.dbvm.DataBaseLocker;
import self.micromagic.util.StringTool;

class DataSourceItem {

	private final String name;
	private final String transName;
	private DataSource dataSource;
	private PlatformTransactionManager transManager;
	private String dbName;

	public DataSourceItem(String name, String transName) {
		this.name = name;
		this.transName = transName;
	}

	public DataSourceItem(String name, DataSource dataSource) {
		this.name = name;
		this.transName = null;
		this.dataSource = dataSource;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * True only for items built without a transaction manager name, as the DataSource constructor
	 * does.
	 */
	public boolean isReadOnly() {
		return this.transName == null;
	}

	public DataSource getDataSource() {
		DataSource tmp = this.dataSource;
		if (tmp == null) {
			this.dataSource = tmp = SpringUtil.getBean(this.name,
					DataSource.class);
		}
		return tmp;
	}

	/**
	 * The unlocked read skips locking once the name is set, and the recheck inside the lock stops
	 * concurrent callers from each opening a connection. A failure is wrapped with the item name
	 * and nothing is cached, so the next call tries again.
	 */
	public String getDataBaseName() {
		String result = this.dbName;
		if (StringTool.isEmpty(result)) {
			synchronized (this) {
				if (StringTool.isEmpty(this.dbName)) {
					try {
						this.dbName = readDataBaseName();
					} catch (Exception ex) {
						throw new IllegalArgumentException("Init ["
								+ this.name + "]'s db name error.", ex);
					}
				}
				result = this.dbName;
			}
		}
		return result;
	}

	private String readDataBaseName() throws SQLException {
		Connection conn = getDataSource().getConnection();
		try {
			String pName = DataBaseLocker.getDataBaseProductName(conn);
			String tmpName = DataBaseLocker.getStandardDataBaseName(pName);
			if (StringTool.isEmpty(tmpName)) {
				throw new SQLException("Wrong db [" + pName + "].");
			}
			return tmpName;
		} finally {
			conn.close();
		}
	}

	public PlatformTransactionManager getTransactionManager() {
		PlatformTransactionManager tmp = this.transManager;
		if (tmp == null) {
			this.transManager = tmp = SpringUtil.getBean(this.transName,
					PlatformTransactionManager.class);
		}
		return tmp;
	}

}
