/*
 * Exercises DaoService against the platform's default data source. A static setup starts the
 * server, fetches the Spring bean, creates a cached thread pool and creates a scratch table. The
 * helpers exec and count work on their own connections, outside any transaction DaoService keeps
 * per thread. The tests cover platform daos run through a DaoParam, database time, named locks
 * held across threads, and newTransInvoke commit and rollback.
 */
package com.solrifen.emap.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.base.common.EternaTool;
import com.solrifen.emap.base.util.SpringUtil;

import self.micromagic.eterna.dao.Query;
import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.dao.Update;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaFactory;

/**
 * DaoService over the default data source (H2) of the started platform.
 */
public class DaoServiceTest {

	private static DaoService daoService;
	private static ExecutorService pool;

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
		daoService = SpringUtil.getBean(DaoService.class);
		pool = Executors.newCachedThreadPool();
		// "if not exists" lets the setup run against a database where the table is already
		// present.
		exec("create table if not exists DAO_TEST_T (ID int primary key)");
	}

	@AfterClass
	public static void stop() {
		pool.shutdownNow();
	}

	/**
	 * Runs one statement on a fresh connection. It commits only when auto-commit is off, and
	 * always closes the connection.
	 */
	private static void exec(String sql) throws SQLException {
		Connection conn = DaoService.getDataSource(DaoService.getDefaultDataSourceId()).getConnection();
		try {
			Statement stmt = conn.createStatement();
			stmt.execute(sql);
			stmt.close();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Counts rows with the given ID on a separate connection, so only committed data is seen.
	 */
	private static int count(int id) throws SQLException {
		Connection conn = DaoService.getDataSource(DaoService.getDefaultDataSourceId()).getConnection();
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select count(*) from DAO_TEST_T where ID = " + id);
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}

	/** The platform's own daos (its eterna.xml) run through doUpdate / doQuery on the data source of the DaoParam. */
	@Test
	public void updateQueryDataBaseTimeAndLockedInvoke() throws Exception {
		AppData data = AppData.getCurrentData();
		// The test saves the previous value in this slot, installs a DaoParam pointing at the
		// default data source, and restores the old value in finally.
		Object oldParam = data.caches[4];
		DaoParam param = new DaoParam();
		param.setDataSourceId(DaoService.getDefaultDataSourceId());
		data.caches[4] = param;
		try {
			EternaFactory factory = EternaTool.getDefaultFactory();
			Update add = factory.createUpdate("addSequence");
			add.setString("appName", "daoTest");
			add.setString("seqId", "s1");
			add.setObject("nextValue", Long.valueOf(42L));
			add.setObject("incrementSize", Integer.valueOf(3));
			add.setObject("lastModified", new Timestamp(System.currentTimeMillis()));
			assertEquals(1, daoService.doUpdate(add, data));
			// The insert is committed before the query reads it back.
			daoService.endTrans(data, true);
			Query query = factory.createQuery("getSequence");
			query.setString("appName", "daoTest");
			query.setString("seqId", "s1");
			ResultIterator ritr = daoService.doQuery(query, data);
			ResultRow row = ritr.nextRow();
			assertEquals(42L, row.getLong("nextValue"));
			assertEquals(3, row.getInt("incrementSize"));
		} finally {
			data.caches[4] = oldParam;
			// Ending the transaction again releases whatever the query left open, after the slot
			// has been restored.
			daoService.endTrans(data, true);
		}
		long t = daoService.getDataBaseTime(null);
		// The database clock must be within 60 s of the local clock.
		assertTrue(Math.abs(System.currentTimeMillis() - t) < 60000L);
		String r = daoService.lockAndInvoke("daoTest.plain", null, new Callable<String>() {
			@Override
			public String call() {
				return "done";
			}
		});
		assertEquals("done", r);
		// This ends the transaction that lockAndInvoke ran in.
		daoService.endTrans(true);
	}

	/** A lock taken in the thread's transaction holds a second holder off until that transaction ends. */
	@Test
	public void lockExcludesASecondHolderUntilTheTransactionEnds() throws Exception {
		final CountDownLatch locked = new CountDownLatch(1);
		// locked tells the test that the first task holds the lock; release tells that task to end
		// its transaction.
		final CountDownLatch release = new CountDownLatch(1);
		Future<?> first = pool.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				daoService.lock("daoTest.lock", DaoService.getDefaultDataSourceId());
				locked.countDown();
				release.await(5, TimeUnit.SECONDS);
				// The lock is held until this endTrans, so the second holder cannot enter before
				// it.
				daoService.endTrans(true);
				return null;
			}
		});
		assertTrue(locked.await(5, TimeUnit.SECONDS));
		final long[] entered = new long[1];
		Future<String> second = pool.submit(new Callable<String>() {
			@Override
			public String call() {
				return daoService.lockAndInvoke("daoTest.lock", null, new Callable<String>() {
					@Override
					public String call() {
						entered[0] = System.currentTimeMillis();
						return "second";
					}
				});
			}
		});
		// After 400 ms the second task must still be blocked waiting for the lock.
		Thread.sleep(400L);
		assertFalse("the second holder got the lock while the first held it", second.isDone());
		// The time is taken before release, so entered >= released shows the callback ran only
		// after the lock was let go.
		long released = System.currentTimeMillis();
		release.countDown();
		first.get(5, TimeUnit.SECONDS);
		assertEquals("second", second.get(5, TimeUnit.SECONDS));
		assertTrue(entered[0] >= released);
	}

	/** newTransInvoke commits the work of its callback, and rolls it back when the callback fails. */
	@Test
	public void newTransactionCommitsOrRollsBack() throws Exception {
		final String dsId = DaoService.getDefaultDataSourceId();
		DaoService.newTransInvoke(dsId, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The connection with true belongs to the transaction newTransInvoke opened, so
				// this insert is committed with it.
				insert(daoService.getConnection(dsId, true), 1);
				return null;
			}
		});
		try {
			DaoService.newTransInvoke(dsId, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					insert(daoService.getConnection(dsId, true), 2);
					// The thrown exception makes newTransInvoke roll back row 2. It reaches the
					// caller as a RuntimeException.
					throw new IllegalStateException("fail");
				}
			});
			fail();
		} catch (RuntimeException ex) {
			// expected
		}
		daoService.endTrans(true);
		// Reading on fresh connections shows row 1 was committed and row 2 was not.
		assertEquals(1, count(1));
		assertEquals(0, count(2));
	}

	private static void insert(Connection conn, int id) throws SQLException {
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("insert into DAO_TEST_T (ID) values (" + id + ")");
		stmt.close();
	}
}
