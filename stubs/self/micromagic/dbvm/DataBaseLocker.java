// Stand-in for Eterna (self.micromagic), which no registry serves: database facts (product name, time) and named locks taken by a row of a lock table, held until the transaction ends.
package self.micromagic.dbvm;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DataBaseLocker
{
    /** The lock table: one row per lock name, updated (so row locked) by whoever takes the lock. */
    public static final String LOCK_TABLE = "ETERNA_LOCK_INFO";

    private static final Set<String> CHECKED = Collections.synchronizedSet(new HashSet<String>());
    private static String runtimeName;

    private DataBaseLocker()
    {
    }

    /**
     * The name of this running server: the system property "eterna.runtime.name", else "pid@host".
     */
    public static synchronized String getRuntimeName()
    {
        if (runtimeName == null)
        {
            String tmp = System.getProperty("eterna.runtime.name");
            if (tmp == null || tmp.trim().length() == 0)
            {
                tmp = ManagementFactory.getRuntimeMXBean().getName();
            }
            runtimeName = tmp;
        }
        return runtimeName;
    }

    public static String getDataBaseProductName(Connection conn) throws SQLException
    {
        return conn.getMetaData().getDatabaseProductName();
    }

    /**
     * The standard name (Oracle, MySQL, SQLServer, DB2, H2, PostgreSQL, Derby, DM, HSQLDB, SQLite) of a
     * product name or standard name (any case); null when unknown.
     */
    public static String getStandardDataBaseName(String name)
    {
        if (name == null)
        {
            return null;
        }
        String n = name.trim().toLowerCase();
        if (n.startsWith("oracle"))
        {
            return "Oracle";
        }
        if (n.startsWith("mysql") || n.startsWith("mariadb"))
        {
            return "MySQL";
        }
        if (n.contains("sql server") || n.equals("sqlserver") || n.equals("mssql"))
        {
            return "SQLServer";
        }
        if (n.startsWith("db2"))
        {
            return "DB2";
        }
        if (n.equals("h2"))
        {
            return "H2";
        }
        if (n.startsWith("postgres"))
        {
            return "PostgreSQL";
        }
        if (n.contains("derby"))
        {
            return "Derby";
        }
        if (n.equals("dm") || n.startsWith("dm dbms"))
        {
            return "DM";
        }
        if (n.startsWith("hsql"))
        {
            return "HSQLDB";
        }
        if (n.startsWith("sqlite"))
        {
            return "SQLite";
        }
        return null;
    }

    /**
     * The current time of the database.
     */
    public static java.util.Date getDataBaseTime(Connection conn) throws SQLException
    {
        String db = getStandardDataBaseName(getDataBaseProductName(conn));
        String sql;
        if ("Oracle".equals(db) || "DM".equals(db))
        {
            sql = "SELECT SYSTIMESTAMP FROM DUAL";
        }
        else if ("DB2".equals(db))
        {
            sql = "SELECT CURRENT TIMESTAMP FROM SYSIBM.SYSDUMMY1";
        }
        else if ("Derby".equals(db))
        {
            sql = "VALUES CURRENT_TIMESTAMP";
        }
        else if ("HSQLDB".equals(db))
        {
            sql = "VALUES (CURRENT_TIMESTAMP)";
        }
        else
        {
            sql = "SELECT CURRENT_TIMESTAMP";
        }
        Statement stmt = conn.createStatement();
        try
        {
            ResultSet rs = stmt.executeQuery(sql);
            if (!rs.next())
            {
                throw new SQLException("No time from [" + sql + "].");
            }
            Timestamp t = rs.getTimestamp(1);
            rs.close();
            return new java.util.Date(t.getTime());
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * Takes the named lock: updates the lock's row of the lock table (inserting it the first time), so
     * others taking the same lock wait until this connection's transaction ends. The connection must
     * not be in auto commit mode for the lock to last.
     *
     * @param lockValue  who holds the lock (written into the row)
     */
    public static void lock(Connection conn, String name, String lockValue) throws SQLException
    {
        checkLockTable(conn);
        for (int i = 0; i < 3; i++)
        {
            if (updateLock(conn, name, lockValue))
            {
                return;
            }
            if (insertLock(conn, name, lockValue))
            {
                return;
            }
        }
        throw new SQLException("Can't take the lock [" + name + "].");
    }

    private static boolean updateLock(Connection conn, String name, String lockValue) throws SQLException
    {
        PreparedStatement stmt = conn.prepareStatement("UPDATE " + LOCK_TABLE
                + " SET LOCK_VALUE = ?, RUNTIME_NAME = ?, LOCK_TIME = ? WHERE LOCK_NAME = ?");
        try
        {
            stmt.setString(1, lockValue);
            stmt.setString(2, getRuntimeName());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setString(4, name);
            return stmt.executeUpdate() > 0;
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * Inserts the lock's row; false when another one inserted it meanwhile (then the update is tried again).
     */
    private static boolean insertLock(Connection conn, String name, String lockValue) throws SQLException
    {
        PreparedStatement stmt = conn.prepareStatement("INSERT INTO " + LOCK_TABLE
                + " (LOCK_NAME, LOCK_VALUE, RUNTIME_NAME, LOCK_TIME) VALUES (?, ?, ?, ?)");
        try
        {
            stmt.setString(1, name);
            stmt.setString(2, lockValue);
            stmt.setString(3, getRuntimeName());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
            return true;
        }
        catch (SQLException ex)
        {
            // a duplicate key: someone else inserted the row first
            String state = ex.getSQLState();
            if (state != null && state.startsWith("23"))
            {
                return false;
            }
            throw ex;
        }
        finally
        {
            stmt.close();
        }
    }

    private static void checkLockTable(Connection conn) throws SQLException
    {
        ensureTable(conn, LOCK_TABLE, "CREATE TABLE " + LOCK_TABLE + " (LOCK_NAME VARCHAR(200) NOT NULL,"
                + " LOCK_VALUE VARCHAR(200), RUNTIME_NAME VARCHAR(200), LOCK_TIME TIMESTAMP,"
                + " PRIMARY KEY (LOCK_NAME))");
    }

    /**
     * Creates the table by the statement when the database doesn't have it (checked once per database URL).
     */
    static void ensureTable(Connection conn, String table, String createSql) throws SQLException
    {
        DatabaseMetaData meta = conn.getMetaData();
        String key = meta.getURL() + "|" + table;
        if (CHECKED.contains(key))
        {
            return;
        }
        if (!hasTable(meta, table) && !hasTable(meta, table.toLowerCase()))
        {
            Statement stmt = conn.createStatement();
            try
            {
                stmt.execute(createSql);
            }
            finally
            {
                stmt.close();
            }
            if (!conn.getAutoCommit())
            {
                conn.commit();
            }
        }
        CHECKED.add(key);
    }

    private static boolean hasTable(DatabaseMetaData meta, String table) throws SQLException
    {
        ResultSet rs = meta.getTables(null, null, table, new String[] {"TABLE"});
        try
        {
            return rs.next();
        }
        finally
        {
            rs.close();
        }
    }
}
