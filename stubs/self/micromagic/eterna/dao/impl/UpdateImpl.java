// Stand-in for Eterna (self.micromagic), which no registry serves: an insert/update/delete run over JDBC (config bean like QueryImpl).
package self.micromagic.eterna.dao.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import self.micromagic.eterna.dao.Update;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.logging.TimeLogger;

/**
 * Setters/adders: see QueryImpl (setName, setPreparedSQL, addParameter, addEntityRef, setLogTypeName,
 * setAttribute).
 */
public class UpdateImpl extends BaseDao implements Update
{
    public String getType() throws EternaException
    {
        return "update";
    }

    public Object create() throws EternaException
    {
        UpdateImpl other = new UpdateImpl();
        this.copy(other);
        return other;
    }

    public void execute(Connection conn) throws EternaException, SQLException
    {
        this.executeUpdate(conn);
    }

    public int executeUpdate(Connection conn) throws EternaException, SQLException
    {
        TimeLogger usedTime = new TimeLogger();
        PreparedScript ps = null;
        Throwable error = null;
        try
        {
            ps = this.buildScript(null);
            PreparedStatement stmt = this.prepareStatement(conn, ps);
            try
            {
                return stmt.executeUpdate();
            }
            finally
            {
                stmt.close();
            }
        }
        catch (SQLException ex)
        {
            error = ex;
            throw ex;
        }
        catch (RuntimeException ex)
        {
            error = ex;
            throw ex;
        }
        finally
        {
            this.logDao(ps, usedTime, error, conn);
        }
    }
}
