// Stand-in for Eterna (self.micromagic), which no registry serves: receives each logged dao execution.
package self.micromagic.eterna.dao;

import java.sql.Connection;
import java.sql.SQLException;

import org.dom4j.Element;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.logging.TimeLogger;

public interface DaoLogger
{
    boolean initialize(EternaFactory factory) throws EternaException;

    String getName() throws EternaException;

    /**
     * @param node  the log node (name/type attributes, "script" and "parameters" children)
     */
    void log(Dao base, Element node, TimeLogger usedTime, Throwable error, Connection conn)
            throws EternaException, SQLException;
}
