// Stand-in for Eterna (self.micromagic), which no registry serves: an insert/update/delete statement.
package self.micromagic.eterna.dao;

import java.sql.Connection;
import java.sql.SQLException;

import self.micromagic.eterna.share.EternaException;

public interface Update extends Dao
{
    int executeUpdate(Connection conn) throws EternaException, SQLException;
}
