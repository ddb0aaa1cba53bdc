/*
 * Takes a Quartz database row lock for PostgreSQL. It runs a lock query and, if no row exists,
 * inserts one, making up to three attempts. Before each attempt on a non-autocommit connection, it
 * sets a savepoint so that a failed statement can be rolled back alone. doError rolls back to that
 * savepoint and either waits one second before retrying or throws a LockException. Statements are
 * closed after every attempt.
 */
package com.solrifen.emap.biz.task;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.quartz.impl.jdbcjobstore.LockException;
import org.quartz.impl.jdbcjobstore.StdRowLockSemaphore;
import org.quartz.impl.jdbcjobstore.Util;

/**
 * Postgres的行锁使用信号量的操作.
 * <p/>
 * 因为在执行SQL时, 如果结果有异常, 将导致事务整个被回滚,
 * 所以这里使用保存点来保持事务的一致.
 */
public class PostgresRowLockSemaphore extends StdRowLockSemaphore {
	/**
	 * <p>
	 * Execute the SQL select for update that will lock the proper database row.
	 * </p>
	 */
	@Override
	protected void executeSQL(Connection conn, String lockName,
	                          String expandedSQL, String expandedInsertSQL) throws LockException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		SQLException initCause = null;
		Savepoint savepoint = null;

		// Attempts are counted from 1. An SQLException on attempt 1 or 2 leads to a one-second
		// wait and a retry. On attempt 3, doError throws.
		int count = 0;
		do {
			count++;
			try {
				// Savepoint names carry the attempt number, e.g. quartz_row_lock_2. With
				// autocommit on there is no transaction to protect, so no savepoint is set.
				savepoint = (conn.getAutoCommit()) ? null : conn.setSavepoint("quartz_row_lock_" + count);

				ps = conn.prepareStatement(expandedSQL);
				ps.setString(1, lockName);

				if (getLog().isDebugEnabled()) {
					getLog().debug(
							"Lock '" + lockName + "' is being obtained: " +
									Thread.currentThread().getName());
				}
				rs = ps.executeQuery();
				// No lock row was found, so the select's resources are closed and nulled, and ps
				// is reused for the insert.
				if (!rs.next()) {
					getLog().debug(
							"Inserting new lock row for lock: '" + lockName + "' being obtained by thread: " +
									Thread.currentThread().getName());
					rs.close();
					rs = null;
					ps.close();
					ps = null;

					ps = conn.prepareStatement(expandedInsertSQL);
					ps.setString(1, lockName);

					int res = ps.executeUpdate();

					// Throws only on the final attempt; the SQLException then goes through doError
					// like any other failure.
					if (res != 1) {
						if (!hasTryCount(count)) {
							final String msg0 = "No row exists, and one could not be inserted in table {0}LOCKS for lock named: " + lockName;
							throw new SQLException(Util.rtp(msg0, getTablePrefix(), getSchedulerNameLiteral()));
						}
					}
				}
				return; // obtained lock, go
			} catch (SQLException sqle) {
				// Only the first failure is kept as the cause of the final LockException.
				if (initCause == null) initCause = sqle;
				doError(conn, lockName, savepoint, count, sqle);
			} finally {
				// Runs on every attempt, so each attempt's statement is closed before the next one
				// is prepared.
				doClose(rs, ps);
			}
		} while (count <= TRY_COUNT);

		String msg = "Failure obtaining db row lock, reached maximum number of attempts. Initial exception (if any) attached as root cause.";
		throw new LockException(msg, initCause);
	}

	private boolean hasTryCount(int count) {
		// Waits one second when another attempt remains. If interrupted, it restores the thread's
		// interrupt flag and still returns true.
		if (count < TRY_COUNT) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ignore) {
				Thread.currentThread().interrupt();
			}
			return true;
		}
		return false;
	}

	private void doError(Connection conn, String lockName, Savepoint savepoint, int count, SQLException err)
			throws LockException {
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"Lock '" + lockName + "' was not obtained by: " +
							Thread.currentThread().getName() + (count < TRY_COUNT ? " - will try again." : ""));
		}

		// Rolls back only the failed attempt's work, not the caller's transaction. A rollback
		// failure is logged at debug level only.
		if (savepoint != null) {
			try {
				conn.rollback(savepoint);
			} catch (Exception ex) {
				// ignore.
				getLog().debug("ignore", ex);
			}
		}
		// Out of attempts: the current error, not the first one, becomes the cause here.
		if (!hasTryCount(count)) {
			throw new LockException(
					"Failure obtaining db row lock: " + err.getMessage(), err);
		}
	}

	private void doClose(ResultSet rs, Statement stmt) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception ex) {
				// ignore.
				getLog().debug("ignore", ex);
			}
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception ex) {
				// ignore.
				getLog().debug("ignore", ex);
			}
		}
	}

	/**
	 * Maximum number of lock attempts.
	 */
	private final static int TRY_COUNT = 3;

}
