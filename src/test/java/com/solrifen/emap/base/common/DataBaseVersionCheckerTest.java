/*
 * Drives DataBaseVersionChecker against a dedicated "dbvtest" app whose classes/db folder holds
 * one subfolder per unit. Each test writes numbered .sql files, plus an optional delay.txt or
 * dependent.txt, then calls checkApp. It reads the resulting state from ETERNA_VERSION_INFO and
 * from the tables the scripts create. Unit folders are removed before each test, but tables and
 * version rows stay in the database, so each test uses its own unit and table names.
 */
package com.solrifen.emap.base.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.base.util.SpringUtil;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.pedestal.app.EmapAppStatus;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManageService;

import self.micromagic.eterna.share.EternaException;

/**
 * Database versions of the platform (cp:/com/solrifen/emap/db/) at start and of an app (cp:/db/).
 */
public class DataBaseVersionCheckerTest {

	/**
	 * Shared by all tests; start() sets these once, after the server is up.
	 */
	private static IEmapApp app;
	private static File dbDir;

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
		// an app of its own, so the demo app's units stay as they are
		File appDir = new File(EmapServer.getAppRoot(), "dbvtest");
		// Files under classes/db are what the app sees on its classpath as cp:/db/.
		dbDir = new File(appDir, "classes/db");
		dbDir.mkdirs();
		// The EMAP_APP file is written into the app folder before addApp registers "dbvtest".
		write(new File(appDir, "EMAP_APP"), "# app for DataBaseVersionCheckerTest\n");
		app = SpringUtil.getBean(AppManageService.class).addApp("dbvtest");
		assertEquals(EmapAppStatus.VALID, app.getStatus());
	}

	@Before
	public void clearUnits() throws IOException {
		// listFiles returns null when the folder is missing. Each unit folder is expected to hold
		// only plain files, which are deleted before the folder itself.
		File[] units = dbDir.listFiles();
		if (units != null) {
			for (File unit : units) {
				for (File f : unit.listFiles()) {
					Files.delete(f.toPath());
				}
				Files.delete(unit.toPath());
			}
		}
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static long queryLong(String sql) throws SQLException {
		// Uses the default data source and closes the connection in finally. It returns -1 when
		// the query yields no row, which lets version() report a unit that was never recorded.
		Connection conn = DaoService.getDataSource(DaoService.getDefaultDataSourceId()).getConnection();
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			return rs.next() ? rs.getLong(1) : -1L;
		} finally {
			conn.close();
		}
	}

	private static long version(String name) throws SQLException {
		// A version row is named "app/unit", e.g. "dbvtest/dbv_a". The name is concatenated into
		// the SQL, so it must not contain a quote.
		return queryLong("select VERSION_VALUE from ETERNA_VERSION_INFO where VERSION_NAME = '" + name + "'");
	}

	@Test
	public void platformTablesAreCreatedAtStart() throws Exception {
		assertEquals(2L, version("emap_base"));
		// A count of 0 is expected; the point is that both queries run, which shows the platform
		// tables exist.
		assertEquals(0L, queryLong("select count(*) from EMAP_SYNC_INFO where SYNC_ID < 0"));
		assertEquals(0L, queryLong("select count(*) from EMAP_DFILE_INFO where DFILE_ID < 0"));
	}

	/** A failing version is rolled back, fails the app's check, and is run again at the next check. */
	@Test
	public void failingVersionRollsBackAndIsRetried() throws Exception {
		write(new File(dbDir, "dbv_a/1.sql"), "create table DBV_A (ID int primary key);\n");
		// The second insert repeats primary key 1, so version 2 fails partway through.
		write(new File(dbDir, "dbv_a/2.sql"), "insert into DBV_A (ID) values (1);\ninsert into DBV_A (ID) values (1);\n");
		try {
			DataBaseVersionChecker.checkApp(app);
			fail("a failing version must fail the check");
		} catch (EternaException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("#E2140200012"));
		}
		// Version 1 is kept, and the table is empty, which shows the first insert of 2.sql was
		// rolled back along with the failing one.
		assertEquals(1L, version("dbvtest/dbv_a"));
		assertEquals(0L, queryLong("select count(*) from DBV_A"));

		// With distinct ids, the next check runs version 2 again and succeeds: version 2, two
		// rows.
		write(new File(dbDir, "dbv_a/2.sql"), "insert into DBV_A (ID) values (1);\ninsert into DBV_A (ID) values (2);\n");
		DataBaseVersionChecker.checkApp(app);
		assertEquals(2L, version("dbvtest/dbv_a"));
		assertEquals(2L, queryLong("select count(*) from DBV_A"));
	}

	/** Units with the same delay in delay.txt are all run. */
	@Test
	public void unitsWithTheSameDelayAreAllRun() throws Exception {
		// Both units give the same delay value of 1; the test expects neither to be skipped.
		write(new File(dbDir, "dbv_f/delay.txt"), "1");
		write(new File(dbDir, "dbv_f/1.sql"), "create table DBV_F (ID int);\n");
		write(new File(dbDir, "dbv_g/delay.txt"), "1");
		write(new File(dbDir, "dbv_g/1.sql"), "create table DBV_G (ID int);\n");
		DataBaseVersionChecker.checkApp(app);
		assertEquals(1L, version("dbvtest/dbv_f"));
		assertEquals(1L, version("dbvtest/dbv_g"));
	}

	/** A unit naming another in dependent.txt runs after it; a unit whose dependency fails isn't run. */
	@Test
	public void dependentUnitsRunAfterTheirDependencies() throws Exception {
		// dbv_b inserts into a table that only dbv_c creates, so dbv_b succeeding shows dbv_c ran
		// first.
		write(new File(dbDir, "dbv_b/dependent.txt"), "unit:dbv_c");
		write(new File(dbDir, "dbv_b/1.sql"), "insert into DBV_C (ID) values (7);\n");
		write(new File(dbDir, "dbv_c/1.sql"), "create table DBV_C (ID int);\n");
		DataBaseVersionChecker.checkApp(app);
		assertEquals(1L, version("dbvtest/dbv_b"));
		assertEquals(7L, queryLong("select ID from DBV_C"));

		// This dependent.txt names the unit without the "unit:" prefix used above.
		write(new File(dbDir, "dbv_d/dependent.txt"), "dbv_e");
		write(new File(dbDir, "dbv_d/1.sql"), "create table DBV_D (ID int);\n");
		// NO_SUCH_TABLE does not exist, so dbv_e fails.
		write(new File(dbDir, "dbv_e/1.sql"), "insert into NO_SUCH_TABLE (ID) values (1);\n");
		try {
			DataBaseVersionChecker.checkApp(app);
			fail("a failing dependency must fail the check");
		} catch (EternaException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("#E2140200012"));
		}
		// -1 means no version row at all: dbv_d was not run.
		assertEquals(-1L, version("dbvtest/dbv_d"));
	}
}
