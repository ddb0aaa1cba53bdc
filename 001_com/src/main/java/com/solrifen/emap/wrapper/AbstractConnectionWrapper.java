/*
 * Wraps a JDBC Connection so that a subclass can change selected behaviour while every other call
 * goes straight to the connection held in base. Each method passes its arguments on unchanged and
 * returns or throws whatever the wrapped connection does. Statements, metadata, LOBs and
 * savepoints therefore all come from that connection. No state is kept beyond the base reference:
 * autocommit, isolation, read-only and transaction state all live on the wrapped connection. Only
 * unwrap and isWrapperFor do more than forward; they check the wrapper itself first.
 */
package com.solrifen.emap.wrapper;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * 数据库连接的包装基类, 所有的方法都交给被包装的连接处理.
 * 子类可以覆盖需要改变的方法.
 */
public abstract class AbstractConnectionWrapper implements Connection {

	/**
	 * 被包装的连接.
	 */
	protected final Connection base;

	/**
	 * The wrapped connection is fixed for the life of the wrapper. Nothing here checks it for
	 * null, so a null base fails only on the first forwarded call, with a NullPointerException.
	 */
	public AbstractConnectionWrapper(Connection base) {
		this.base = base;
	}

	/**
	 * Statements are created on the wrapped connection. Statement.getConnection on the result
	 * reports that connection rather than this wrapper, unless a subclass overrides these factory
	 * methods.
	 */
	@Override
	public Statement createStatement() throws SQLException {
		return this.base.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return this.base.prepareStatement(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return this.base.prepareCall(sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return this.base.nativeSQL(sql);
	}

	/**
	 * Autocommit, commit and rollback act on the wrapped connection's own transaction. Commits and
	 * rollbacks issued here cover every statement created through this wrapper, because those
	 * statements belong to the wrapped connection.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		this.base.setAutoCommit(autoCommit);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return this.base.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		this.base.commit();
	}

	@Override
	public void rollback() throws SQLException {
		this.base.rollback();
	}

	/**
	 * Closing the wrapper closes the wrapped connection itself, and isClosed reports that
	 * connection's state, so the two always agree.
	 */
	@Override
	public void close() throws SQLException {
		this.base.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return this.base.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return this.base.getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		this.base.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return this.base.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		this.base.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return this.base.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		this.base.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return this.base.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return this.base.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		this.base.clearWarnings();
	}

	/**
	 * The overloads that take result set type, concurrency and holdability pass each int on as
	 * given. Any unsupported combination is handled by the wrapped driver, not here.
	 */
	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.base.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.base.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.base.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return this.base.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		this.base.setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		this.base.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return this.base.getHoldability();
	}

	/**
	 * Savepoints are created by the wrapped connection. The objects later passed to rollback and
	 * releaseSavepoint are the driver's own and go back to it unchanged.
	 */
	@Override
	public Savepoint setSavepoint() throws SQLException {
		return this.base.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return this.base.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		this.base.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		this.base.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return this.base.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return this.base.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return this.base.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Requests for generated keys, by flag, column indexes or column names, go to the wrapped
	 * connection with the array references passed as they are.
	 */
	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return this.base.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return this.base.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return this.base.prepareStatement(sql, columnNames);
	}

	@Override
	public Clob createClob() throws SQLException {
		return this.base.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return this.base.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return this.base.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return this.base.createSQLXML();
	}

	/**
	 * JDBC defines timeout in seconds, and the check runs on the wrapped connection.
	 */
	@Override
	public boolean isValid(int timeout) throws SQLException {
		return this.base.isValid(timeout);
	}

	/**
	 * Only SQLClientInfoException may be thrown here, matching the Connection signature, so the
	 * wrapped connection's exception passes through unchanged.
	 */
	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		this.base.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		this.base.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return this.base.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return this.base.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return this.base.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return this.base.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		this.base.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return this.base.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		this.base.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		this.base.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return this.base.getNetworkTimeout();
	}

	/**
	 * Returns the wrapper itself when it already implements iface, so asking for Connection.class
	 * or a subclass type gives this object, not base. Otherwise the wrapped connection is asked,
	 * which lets callers reach the driver's own class through the wrapper.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		return this.base.unwrap(iface);
	}

	/**
	 * Mirrors unwrap: it returns true if the wrapper is an instance of iface, and otherwise
	 * whatever the wrapped connection answers, so the two methods agree.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || this.base.isWrapperFor(iface);
	}

}
