package com.solrifen.emap.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.emap.EmapHandlerMappingTest;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.dao.DaoService;

/**
 * CommonAspect ends the transactions of a controller call (commit, or roll back on error) and of a
 * {@code @Transactional} method; beans of an app "aspect".
 */
public class CommonAspectTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
		// The table is created through a plain connection of the data source before the app is
		// added, so it exists before any controller runs.
		try (Connection conn = DaoService.getDataSource(DaoService.getDefaultDataSourceId()).getConnection();
				Statement st = conn.createStatement()) {
			st.executeUpdate("create table if not exists ASPECT_T (ID int)");
		}
		// The beans are registered as app "aspect"; the tests reach their mappings under
		// /sys/aspect/.
		EmapHandlerMappingTest.addApp("aspect", AspectStore.class, AspectInsertController.class);
	}

	/**
	 * Opens its own connection from the data source, outside any transaction the platform holds.
	 * It therefore counts only committed rows: an insert that was rolled back, or is still open,
	 * gives 0.
	 */
	private static int count(int id) throws SQLException {
		try (Connection conn = DaoService.getDataSource(DaoService.getDefaultDataSourceId()).getConnection();
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from ASPECT_T where ID = " + id)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void controllerCallCommitsItsTransaction() throws Exception {
		// The answer is "status\nbody"; "ok" is the @ResponseBody string. Row 1 can only be
		// counted if the call's transaction was committed after the handler returned.
		assertEquals("200\nok", EmapServer.get("/sys/aspect/insert.do?id=1"));
		assertEquals(1, count(1));
	}

	@Test
	public void controllerErrorRollsBack() throws Exception {
		// The handler inserts row 2 and then throws. The message "fail 2" shows up in the error
		// answer, and the row must be gone.
		String r = EmapServer.get("/sys/aspect/insert.do?id=2&fail=1");
		assertTrue(r, r.contains("fail 2"));
		assertEquals(0, count(2));
	}

	@Test
	public void transactionalMethodCommitsOrRollsBackOnItsOwn() throws Exception {
		assertEquals("200\nok", EmapServer.get("/sys/aspect/store.do?id=3"));
		assertEquals(1, count(3));
		// the controller goes on well, but the @Transactional call failed: its insert is rolled back
		assertEquals("200\ncaught", EmapServer.get("/sys/aspect/store.do?id=4&fail=1"));
		// Here the controller returned normally, so its own transaction would keep row 4; a count
		// of 0 means the @Transactional method's rollback removed it.
		assertEquals(0, count(4));
	}
}

/** Inserts a row in a transaction of the default data source. */
class AspectStore {
	@Autowired
	private DaoService daoService;

	@Transactional
	public void insert(int id, boolean fail) throws SQLException {
		// Takes the connection with the flag true, as the controller does, and never commits:
		// ending the work is left to the @Transactional handling.
		Connection conn = this.daoService.getConnection(DaoService.getDefaultDataSourceId(), true);
		try (Statement st = conn.createStatement()) {
			st.executeUpdate("insert into ASPECT_T values (" + id + ")");
		}
		// The throw comes after the insert, so the row already exists in the open transaction and
		// only a rollback can remove it.
		if (fail) {
			throw new IllegalStateException("fail " + id);
		}
	}
}

/** An app controller that inserts rows without ending transactions itself. */
@RequestMapping
class AspectInsertController {
	@Autowired
	private DaoService daoService;
	@Autowired
	private AspectStore store;

	@RequestMapping("/insert.do")
	@ResponseBody
	public String insert(@RequestParam("id") int id, @RequestParam(value = "fail", required = false) String fail)
			throws SQLException {
		// Same insert as AspectStore, but with no @Transactional on this method; only the handling
		// around the controller call can commit or roll it back.
		Connection conn = this.daoService.getConnection(DaoService.getDefaultDataSourceId(), true);
		try (Statement st = conn.createStatement()) {
			st.executeUpdate("insert into ASPECT_T values (" + id + ")");
		}
		// Any value of "fail", even an empty one, makes the parameter non-null and triggers the
		// throw.
		if (fail != null) {
			throw new IllegalStateException("fail " + id);
		}
		return "ok";
	}

	@RequestMapping("/store.do")
	@ResponseBody
	public String store(@RequestParam("id") int id, @RequestParam(value = "fail", required = false) String fail)
			throws SQLException {
		try {
			// The call goes through the injected bean, so the @Transactional handling wraps it. A
			// failing insert is rolled back before the exception reaches the catch below.
			this.store.insert(id, fail != null);
			return "ok";
		} catch (IllegalStateException ex) {
			// Swallowing the exception lets the request end with 200, which isolates the inner
			// rollback as the only thing that can remove row 4.
			return "caught";
		}
	}
}
