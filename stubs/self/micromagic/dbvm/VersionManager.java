// Stand-in for Eterna (self.micromagic), which no registry serves: brings a database unit up to its newest version by running the version scripts (1.sql, 2.sql... or 1.xml with <script> elements) not yet run, under a database lock.
package self.micromagic.dbvm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import self.micromagic.dbvm.impl.CommonUpdate;
import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;

/**
 * A unit is a folder ("cp:/db/unit1/"); its versions are the files 1.sql, 2.sql, ... (or 1.xml, ...),
 * read in order until one is missing. A .sql file holds statements ended by ";" (or, when it has a line
 * with only "/", statements ended by such lines); a .xml file's &lt;script&gt; elements hold one
 * statement each. The version reached is kept in the table ETERNA_VERSION_INFO under the unit's name
 * (with the version name prefix); each version runs in its own transaction while the lock
 * "eterna.dbvm:NAME" is held.
 */
public class VersionManager
{
    public static final String VERSION_TABLE = "ETERNA_VERSION_INFO";

    private static Log log = LogFactory.getLog(VersionManager.class);

    private Connection lockTimeFlushConnection;
    private FactoryContainer shareContainer;
    private String versionNamePrefix = "";

    public static void setLog(Log log)
    {
        if (log != null)
        {
            VersionManager.log = log;
        }
    }

    /**
     * A second connection, used to record the versions' progress (committed at once, so others see it).
     */
    public void setLockTimeFlushConnection(Connection conn)
    {
        this.lockTimeFlushConnection = conn;
    }

    /**
     * The container whose factory the scripts' daos use (for #const and dao loggers).
     */
    public void setShareContainer(FactoryContainer container)
    {
        this.shareContainer = container;
    }

    public void setVersionNamePrefix(String prefix)
    {
        this.versionNamePrefix = prefix == null ? "" : prefix;
    }

    /**
     * Runs the versions of the unit that aren't run yet.
     *
     * @param conn    the connection to run the versions on; it is handed over: closed at the end
     * @param config  the unit folder's config ("cp:/db/unit1/")
     * @return true when the unit is at its newest version
     */
    public boolean doCheck(Connection conn, String config, ClassLoader loader) throws SQLException
    {
        ConfigResource unit = ContainerManager.createClassPathResource(config, loader);
        String versionName = this.versionNamePrefix + unit.getName();
        boolean oldAutoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        try
        {
            DataBaseLocker.ensureTable(conn, VERSION_TABLE, "CREATE TABLE " + VERSION_TABLE
                    + " (VERSION_NAME VARCHAR(200) NOT NULL, VERSION_VALUE INTEGER NOT NULL,"
                    + " RUNTIME_NAME VARCHAR(200), LAST_MODIFIED TIMESTAMP, PRIMARY KEY (VERSION_NAME))");
            String lockName = "eterna.dbvm:" + versionName;
            while (true)
            {
                DataBaseLocker.lock(conn, lockName, DataBaseLocker.getRuntimeName());
                int current = getVersion(conn, versionName);
                int next = current + 1;
                List<String> scripts = this.readVersion(unit, next);
                if (scripts == null)
                {
                    conn.commit();
                    log.info("Database unit [" + versionName + "] is at version " + current + ".");
                    return true;
                }
                try
                {
                    EternaFactory factory = this.shareContainer == null ? null : this.shareContainer.getFactory();
                    int index = 1;
                    for (String script : scripts)
                    {
                        CommonUpdate update = new CommonUpdate(versionName + "/" + next + "#" + index++, script);
                        update.initialize(factory);
                        update.executeUpdate(conn);
                    }
                    setVersion(conn, versionName, next, current == 0 && !hasVersionRow(conn, versionName));
                    conn.commit();
                    log.info("Database unit [" + versionName + "] upgraded to version " + next + ".");
                    this.flushProgress(versionName, next);
                }
                catch (SQLException ex)
                {
                    conn.rollback();
                    log.error("Error in version " + next + " of database unit [" + versionName + "].", ex);
                    return false;
                }
                catch (RuntimeException ex)
                {
                    conn.rollback();
                    log.error("Error in version " + next + " of database unit [" + versionName + "].", ex);
                    return false;
                }
            }
        }
        finally
        {
            try
            {
                conn.setAutoCommit(oldAutoCommit);
            }
            finally
            {
                conn.close();
            }
        }
    }

    private void flushProgress(String versionName, int version)
    {
        Connection c = this.lockTimeFlushConnection;
        if (c == null)
        {
            return;
        }
        try
        {
            DataBaseLocker.lock(c, "eterna.dbvm.progress:" + versionName, "version " + version);
            c.commit();
        }
        catch (SQLException ex)
        {
            log.warn("Can't record the progress of [" + versionName + "].", ex);
        }
    }

    private static int getVersion(Connection conn, String versionName) throws SQLException
    {
        PreparedStatement stmt = conn.prepareStatement("SELECT VERSION_VALUE FROM " + VERSION_TABLE
                + " WHERE VERSION_NAME = ?");
        try
        {
            stmt.setString(1, versionName);
            ResultSet rs = stmt.executeQuery();
            int v = rs.next() ? rs.getInt(1) : 0;
            rs.close();
            return v;
        }
        finally
        {
            stmt.close();
        }
    }

    private static boolean hasVersionRow(Connection conn, String versionName) throws SQLException
    {
        PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM " + VERSION_TABLE + " WHERE VERSION_NAME = ?");
        try
        {
            stmt.setString(1, versionName);
            ResultSet rs = stmt.executeQuery();
            boolean r = rs.next();
            rs.close();
            return r;
        }
        finally
        {
            stmt.close();
        }
    }

    private static void setVersion(Connection conn, String versionName, int version, boolean insert)
            throws SQLException
    {
        String sql = insert
                ? "INSERT INTO " + VERSION_TABLE + " (VERSION_VALUE, RUNTIME_NAME, LAST_MODIFIED, VERSION_NAME)"
                        + " VALUES (?, ?, ?, ?)"
                : "UPDATE " + VERSION_TABLE + " SET VERSION_VALUE = ?, RUNTIME_NAME = ?, LAST_MODIFIED = ?"
                        + " WHERE VERSION_NAME = ?";
        PreparedStatement stmt = conn.prepareStatement(sql);
        try
        {
            stmt.setInt(1, version);
            stmt.setString(2, DataBaseLocker.getRuntimeName());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setString(4, versionName);
            stmt.executeUpdate();
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * The statements of a version, null when the unit has no such version.
     */
    private List<String> readVersion(ConfigResource unit, int version) throws SQLException
    {
        try
        {
            String text = readText(unit.getResource(version + ".sql"));
            if (text != null)
            {
                return splitSql(text);
            }
            text = readText(unit.getResource(version + ".xml"));
            if (text != null)
            {
                return readXmlScripts(text);
            }
            return null;
        }
        catch (IOException ex)
        {
            throw new SQLException("Can't read version " + version + " of [" + unit.getConfig() + "].", ex);
        }
    }

    private static String readText(ConfigResource res) throws IOException
    {
        InputStream in = res == null ? null : res.getAsStream();
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
            {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        finally
        {
            in.close();
        }
    }

    private static List<String> readXmlScripts(String text) throws SQLException
    {
        Document doc;
        try
        {
            doc = DocumentHelper.parseText(text);
        }
        catch (DocumentException ex)
        {
            throw new SQLException("Error version xml.", ex);
        }
        List<String> result = new ArrayList<String>();
        collectScripts(doc.getRootElement(), result);
        return result;
    }

    private static void collectScripts(Element e, List<String> result)
    {
        for (Object o : e.elements())
        {
            Element child = (Element) o;
            if ("script".equals(child.getName()))
            {
                String s = child.getText().trim();
                if (s.length() > 0)
                {
                    result.add(s);
                }
            }
            else
            {
                collectScripts(child, result);
            }
        }
    }

    /**
     * Splits statements on ";" outside quotes and comments, or on lines holding only "/" when there are such.
     */
    static List<String> splitSql(String text)
    {
        List<String> result = new ArrayList<String>();
        if (text.matches("(?s).*(^|\\n)\\s*/\\s*(\\r?\\n|$).*"))
        {
            for (String part : text.split("(?m)^\\s*/\\s*$"))
            {
                addStatement(result, part);
            }
            return result;
        }
        StringBuilder buf = new StringBuilder();
        int len = text.length();
        int i = 0;
        while (i < len)
        {
            char c = text.charAt(i);
            if (c == '\'' || c == '"')
            {
                int end = text.indexOf(c, i + 1);
                while (end != -1 && end + 1 < len && text.charAt(end + 1) == c)
                {
                    end = text.indexOf(c, end + 2);
                }
                end = end == -1 ? len : end + 1;
                buf.append(text, i, end);
                i = end;
            }
            else if (c == '-' && i + 1 < len && text.charAt(i + 1) == '-')
            {
                int end = text.indexOf('\n', i);
                i = end == -1 ? len : end;
            }
            else if (c == '/' && i + 1 < len && text.charAt(i + 1) == '*')
            {
                int end = text.indexOf("*/", i + 2);
                i = end == -1 ? len : end + 2;
            }
            else if (c == ';')
            {
                addStatement(result, buf.toString());
                buf.setLength(0);
                i++;
            }
            else
            {
                buf.append(c);
                i++;
            }
        }
        addStatement(result, buf.toString());
        return result;
    }

    private static void addStatement(List<String> result, String s)
    {
        String tmp = s.trim();
        if (tmp.length() > 0)
        {
            result.add(tmp);
        }
    }
}
