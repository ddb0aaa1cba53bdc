/*
 * Drives AppSyncTask in cluster mode through the platform's tables. Helpers write sync and file
 * rows that carry another server's flags and commit them, then execAppSync is called and its
 * effects are checked. These are hits on a probe bean and files written or deleted under the app
 * root. Each test turns context.cluster on and restores the old value afterwards. Rows and
 * probe.hits are static state that persists across tests.
 */
package com.solrifen.emap.pedestal.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.base.common.EternaTool;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.util.SpringUtil;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.dbvm.DataBaseLocker;
import self.micromagic.eterna.dao.Update;
import self.micromagic.eterna.share.EternaFactory;

/**
 * Cluster sync through the platform's tables; rows of "another server" are written as it would.
 */
public class AppSyncTaskTest {

	/** A bean of the root Spring context that synced operations call. */
	public static class SyncProbe {
		volatile int hits;

		public void hit() {
			// Counts the calls that synced operations make; the test compares it after each
			// execAppSync.
			this.hits++;
		}
	}

	private static final String CLUSTER = "context.cluster";
	private static AppSyncTask task;
	private static SyncProbe probe = new SyncProbe();
	private static DaoService daoService = new DaoService();
	private String oldCluster;

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
		task = AppSyncTask.getInstance();
		// Registered under the bean id that the sync rows name, so a synced operation can find it
		// in the root context.
		SpringUtil.registerSingleton("appSyncTestProbe", probe);
	}

	@Before
	public void cluster() {
		// The old value is kept so that single() can put it back.
		this.oldCluster = EmapTool.getProperty(CLUSTER);
		EmapTool.setProperty(CLUSTER, "true");
		assertTrue(EmapContext.isCluster());
	}

	@After
	public void single() {
		// A property that was unset before is restored as "false", not left as "true".
		EmapTool.setProperty(CLUSTER, this.oldCluster == null ? "false" : this.oldCluster);
		// Ends whatever a test left open with the flag false; run() and the tests pass true after
		// their own writes.
		daoService.endTrans(false);
	}

	private static long nextId(String seqId) throws Exception {
		return EternaTool.getNextSequence(AppManager.getInstance().getRootApp(false), seqId);
	}

	private static void run(Update update) throws Exception {
		// Every row written through run() gets the current time as its lastModified.
		update.setObject("lastModified", new Timestamp(System.currentTimeMillis()));
		update.executeUpdate(daoService.getConnection(DaoService.getDefaultDataSourceId(), true));
		// Commits at once, so execAppSync sees the row through its own reads.
		daoService.endTrans(true);
	}

	/** A file row of another server (deploy flag "another-deploy"); null data deletes the file. */
	private static void addOtherServerFile(String path, byte[] data) throws Exception {
		Update add = EternaTool.getDefaultFactory().createUpdate("addDfileInfo");
		add.setObject("dfileId", Long.valueOf(nextId("dfileId")));
		// A deploy flag other than this server's makes the row count as another server's file.
		add.setString("deployFlag", "another-deploy");
		add.setString("filePath", path);
		add.setObject("fileType", Integer.valueOf(AppSyncTask.DFILE_TYPE_FILE));
		// Passing null as the data marks the file as deleted, as the second step of
		// filesOfAnotherServerAreSynced uses it.
		add.setObject("fileData", data);
		run(add);
	}

	private static long count(String sql) throws Exception {
		// A fresh connection outside the test transaction sees only committed rows; the finally
		// block closes it even when the query fails.
		Connection conn = DaoService.getDataSource(DaoService.getDefaultDataSourceId()).getConnection();
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			rs.next();
			return rs.getLong(1);
		} finally {
			conn.close();
		}
	}

	/** An operation synced by another server runs here once; this server's own operations aren't run again. */
	@Test
	public void operationOfAnotherServerRunsOnce() throws Exception {
		EternaFactory factory = EternaTool.getDefaultFactory();
		Update add = factory.createUpdate("addSyncInfo");
		add.setObject("syncId", Long.valueOf(nextId("syncId")));
		add.setString("appName", "ROOT");
		add.setString("warName", EmapContext.WAR_NAME);
		add.setString("beanId", "appSyncTestProbe");
		add.setString("optParam", "hit");
		// The serverFlag differs from this server's runtime name, so execAppSync treats the row as
		// foreign and runs it.
		add.setString("serverFlag", "another-server");
		run(add);

		task.execAppSync();
		assertEquals(1, probe.hits);
		// A second pass leaves hits at 1, so a foreign row runs once here, not on every pass.
		task.execAppSync();
		assertEquals(1, probe.hits);

		task.addSyncInfo("ROOT", "appSyncTestProbe", "hit");
		daoService.endTrans(true);
		assertEquals(1L, count("select count(*) from EMAP_SYNC_INFO where BEAN_ID = 'appSyncTestProbe'"
				+ " and SERVER_FLAG = '" + DataBaseLocker.getRuntimeName() + "'"));
		task.execAppSync();
		// Still 1: the pass skips the row this server wrote itself.
		assertEquals(1, probe.hits);
	}

	/** Files of another server are written and deleted here; a path synced again keeps one row. */
	@Test
	public void filesOfAnotherServerAreSynced() throws Exception {
		File target = new File(AppManager.getAppRootDir(), "ROOT/dfileTest.txt");
		addOtherServerFile("ROOT/dfileTest.txt", "hello".getBytes(StandardCharsets.UTF_8));
		task.execAppSync();
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));

		addOtherServerFile("ROOT/dfileTest.txt", null);
		task.execAppSync();
		// The second row for the same path, with null data, removes the file written by the first
		// one.
		assertFalse(target.exists());

		task.addDfileSync("ROOT/ownFile.txt", AppSyncTask.DFILE_TYPE_FILE, "a".getBytes(StandardCharsets.UTF_8));
		daoService.endTrans(true);
		long firstId = count("select max(DFILE_ID) from EMAP_DFILE_INFO where FILE_PATH = 'ROOT/ownFile.txt'");
		task.addDfileSync("ROOT/ownFile.txt", AppSyncTask.DFILE_TYPE_FILE, "b".getBytes(StandardCharsets.UTF_8));
		daoService.endTrans(true);
		assertEquals(1L, count("select count(*) from EMAP_DFILE_INFO where FILE_PATH = 'ROOT/ownFile.txt'"));
		// Syncing the same path again replaces the row: the count stays 1 and the new row has a
		// larger DFILE_ID.
		assertTrue(count("select max(DFILE_ID) from EMAP_DFILE_INFO where FILE_PATH = 'ROOT/ownFile.txt'") > firstId);
		task.execAppSync();
		// Rows of this server are not written to disk by execAppSync, so ownFile.txt never
		// appears.
		assertFalse(new File(AppManager.getAppRootDir(), "ROOT/ownFile.txt").exists());
	}

	/** Two files of another server synced in one batch both arrive (the batch reads them through one connection). */
	@Test
	public void twoFilesOfOneBatchBothArrive() throws Exception {
		for (String name : new String[] {"batch1", "batch2"}) {
			addOtherServerFile("ROOT/" + name + ".txt", name.getBytes(StandardCharsets.UTF_8));
		}
		// Both rows are committed before a single pass, so one batch has to apply them both.
		task.execAppSync();
		for (String name : new String[] {"batch1", "batch2"}) {
			File target = new File(AppManager.getAppRootDir(), "ROOT/" + name + ".txt");
			assertArrayEquals(name.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
		}
	}
}
