// Stand-in for Eterna (self.micromagic), which no registry serves: an update that runs one script statement of a database version as it is (no parameters), logged like other daos.
package self.micromagic.dbvm.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.dao.impl.UpdateImpl;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.logging.TimeLogger;

public class CommonUpdate extends UpdateImpl
{
    public CommonUpdate()
    {
    }

    public CommonUpdate(String name, String script)
    {
        this.name = name;
        this.preparedScript = script;
    }

    /**
     * Nothing to parse: the script is run as it is.
     */
    public boolean initialize(EternaFactory factory) throws EternaException
    {
        if (this.initialized)
        {
            return true;
        }
        this.initialized = true;
        if (factory != null)
        {
            this.factory = factory;
        }
        return false;
    }

    public Object create() throws EternaException
    {
        CommonUpdate other = new CommonUpdate(this.name, this.preparedScript);
        other.initialize(this.factory);
        return other;
    }

    public String getExecuteScript()
    {
        return this.preparedScript;
    }

    public int executeUpdate(Connection conn) throws EternaException, SQLException
    {
        TimeLogger usedTime = new TimeLogger();
        PreparedScript ps = new PreparedScript(this.preparedScript, Collections.<ValuePreparer>emptyList());
        Throwable error = null;
        Statement stmt = conn.createStatement();
        try
        {
            boolean hasResult = stmt.execute(this.preparedScript);
            return hasResult ? 0 : Math.max(stmt.getUpdateCount(), 0);
        }
        catch (SQLException ex)
        {
            error = ex;
            throw ex;
        }
        finally
        {
            stmt.close();
            this.logDao(ps, usedTime, error, conn);
        }
    }
}
