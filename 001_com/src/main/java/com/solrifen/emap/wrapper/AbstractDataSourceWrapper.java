/*
 * Wraps a JDBC DataSource so that a subclass can override selected methods. Every other call,
 * including connection requests and log and timeout settings, goes unchanged to the wrapped data
 * source in base.
 */
package com.solrifen.emap.wrapper;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * 数据源的包装基类, 所有的方法都交给被包装的数据源处理.
 * 子类可以覆盖需要改变的方法, 如对获取的连接进行包装.
 */
public abstract class AbstractDataSourceWrapper implements DataSource {

	/**
	 * 被包装的数据源.
	 */
	protected final DataSource base;

	public AbstractDataSourceWrapper(DataSource base) {
		this.base = base;
	}

	/**
	 * Returns the wrapped data source's connection as it is. The overload with credentials does
	 * the same, so a subclass that changes connections has two entry points.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return this.base.getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return this.base.getConnection(username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return this.base.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.base.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.base.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return this.base.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return this.base.getParentLogger();
	}

	/**
	 * The wrapper answers first when it already implements iface, and only then is the wrapped
	 * data source asked, as in the connection wrapper.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		return this.base.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || this.base.isWrapperFor(iface);
	}

}
