/*
 * Tracks each open wrapped connection together with the call stack that created it, so a snapshot
 * of the map shows where still-open connections came from. The constructor registers an entry and
 * close removes it, both under the same lock.
 */
package com.solrifen.emap.dao.ds;

import com.solrifen.emap.wrapper.AbstractConnectionWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 数据库连接对象的包装类.
 * 
 */
public class ConnectionWrapper extends AbstractConnectionWrapper implements Connection {

	private static Map<Connection, StackTraceElement[]> connMap =
			new IdentityHashMap<Connection, StackTraceElement[]>();

	public ConnectionWrapper(Connection base) {
		super(base);
		// A new Throwable captures the creating call stack without throwing anything.
		StackTraceElement[] stacks = new Throwable().getStackTrace();
		synchronized (connMap) {
			connMap.put(base, stacks);
		}
	}

	public static Map<Connection, StackTraceElement[]> getConnMap() {
		synchronized (connMap) {
			return new IdentityHashMap<Connection, StackTraceElement[]>(
					connMap);
		}
	}

	public Connection getBase() {
		return this.base;
	}

	@Override
	public void close() throws SQLException {
		synchronized (connMap) {
			connMap.remove(this.base);
		}
		super.close();
	}

}
