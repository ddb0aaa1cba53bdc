/*
 * Wraps a DataSource so that each connection it hands out, with or without credentials, is a
 * ConnectionWrapper and is recorded until it is closed. getBase returns the unwrapped source.
 */
package com.solrifen.emap.dao.ds;

import com.solrifen.emap.wrapper.AbstractDataSourceWrapper;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 数据源的包装类.
 * 
 * 
 */
class DataSourceWrapper extends AbstractDataSourceWrapper {

	public DataSourceWrapper(DataSource base) {
		super(base);
	}

	public DataSource getBase() {
		return this.base;
	}

	public Connection getConnection() throws SQLException {
		return new ConnectionWrapper(this.base.getConnection());
	}

	public Connection getConnection(String username, String password)
			throws SQLException {
		return new ConnectionWrapper(this.base.getConnection(username, password));
	}

}
