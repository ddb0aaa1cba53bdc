// Stand-in for Eterna (self.micromagic), which no registry serves: a configured SQL statement (query or update) with named parameters and sub-scripts, run over JDBC.
package self.micromagic.eterna.dao;

import java.sql.Connection;
import java.sql.SQLException;

import self.micromagic.eterna.dao.preparer.PreparerManager;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public interface Dao
{
    boolean initialize(EternaFactory factory) throws EternaException;

    String getName() throws EternaException;

    /**
     * "query" or "update".
     */
    String getType() throws EternaException;

    EternaFactory getFactory() throws EternaException;

    Object getAttribute(String name) throws EternaException;

    String[] getAttributeNames() throws EternaException;

    /**
     * Bit flags: 1 log the execution, 2 record into the current AppData node.
     */
    int getLogType() throws EternaException;

    /**
     * The configured script (with #sub / #param placeholders).
     */
    String getPreparedScript() throws EternaException;

    /**
     * The SQL as it would be run now (sub-scripts and dynamic parts resolved).
     */
    String getExecuteScript() throws EternaException;

    int getParameterCount() throws EternaException;

    Parameter getParameter(int index) throws EternaException;

    Parameter getParameter(String name) throws EternaException;

    boolean isParameterSetted(int index) throws EternaException;

    boolean isDynamicParameter(int index) throws EternaException;

    void setIgnore(int index) throws EternaException;

    void setIgnore(String name) throws EternaException;

    void setSubScript(int index, String subPart) throws EternaException;

    void setSubScript(int index, String subPart, PreparerManager pm) throws EternaException;

    void setString(int index, String value) throws EternaException;

    void setString(String name, String value) throws EternaException;

    void setObject(int index, Object value) throws EternaException;

    void setObject(String name, Object value) throws EternaException;

    void execute(Connection conn) throws EternaException, SQLException;
}
