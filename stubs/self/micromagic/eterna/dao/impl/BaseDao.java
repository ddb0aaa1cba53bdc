// Stand-in for Eterna (self.micromagic), which no registry serves: a dao that runs over JDBC and logs its runs to a DaoLogger.
package self.micromagic.eterna.dao.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.DaoLogger;
import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;
import self.micromagic.eterna.share.Generator;
import self.micromagic.util.logging.TimeLogger;

/**
 * Config setters (besides AbstractDao's): setLogTypeName (a DaoLogger object of the factory),
 * setLogType (bit 1 log, bit 2 also record into the current AppData log node).
 */
public abstract class BaseDao extends AbstractDao implements Dao, EternaObject, Generator
{
    /**
     * Log type bits added to every dao's own.
     */
    protected static int LOG_TYPE = 0;

    private String logTypeName;
    private int logType = -1;
    private DaoLogger logger;

    public boolean initialize(EternaFactory factory) throws EternaException
    {
        if (this.initialized)
        {
            return true;
        }
        this.initialized = true;
        this.initDao(factory);
        this.initLogger();
        this.initElse(this.factory);
        return false;
    }

    /**
     * Called at the end of initialize, for subclasses.
     */
    protected void initElse(EternaFactory factory)
    {
    }

    private void initLogger()
    {
        if (this.logTypeName == null || this.logTypeName.length() == 0 || this.factory == null)
        {
            return;
        }
        Object obj;
        try
        {
            obj = this.factory.createObject(this.logTypeName);
        }
        catch (EternaException ex)
        {
            log.warn("Not found dao logger [" + this.logTypeName + "] for " + this.getType() + " ["
                    + this.name + "].");
            return;
        }
        if (obj instanceof DaoLogger)
        {
            this.logger = (DaoLogger) obj;
            this.logger.initialize(this.factory);
        }
        else
        {
            log.warn("The object [" + this.logTypeName + "] isn't a DaoLogger.");
        }
    }

    public int getLogType() throws EternaException
    {
        int own = this.logType >= 0 ? this.logType : this.logger != null ? 1 : 0;
        return own | LOG_TYPE;
    }

    public void setLogType(int logType)
    {
        this.logType = logType;
    }

    public String getLogTypeName()
    {
        return this.logTypeName;
    }

    public void setLogTypeName(String logTypeName)
    {
        this.logTypeName = logTypeName;
        this.logger = null;
        if (this.initialized)
        {
            this.initLogger();
        }
    }

    /**
     * Prepares the statement and binds the values.
     */
    protected PreparedStatement prepareStatement(Connection conn, PreparedScript ps) throws SQLException
    {
        PreparedStatement stmt = conn.prepareStatement(ps.script);
        try
        {
            this.bindValues(stmt, ps);
        }
        catch (SQLException ex)
        {
            stmt.close();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            stmt.close();
            throw ex;
        }
        return stmt;
    }

    protected void bindValues(PreparedStatement stmt, PreparedScript ps) throws SQLException
    {
        int index = 1;
        for (ValuePreparer vp : ps.values)
        {
            vp.setValueToStatement(index++, stmt);
        }
    }

    /**
     * Logs a run: the node holds the script and the values; it goes into the current AppData node
     * when log type bit 2 is on and the AppData logs.
     */
    protected void logDao(PreparedScript ps, TimeLogger usedTime, Throwable error, Connection conn)
            throws SQLException
    {
        int type = this.getLogType();
        if (type == 0)
        {
            return;
        }
        Element node = null;
        if ((type & 2) != 0)
        {
            AppData data = AppData.getCurrentData();
            Element parent = data.getLogType() == 0 ? null : data.getCurrentNode();
            if (parent != null)
            {
                node = parent.addElement(this.getType());
            }
        }
        if (node == null)
        {
            node = DocumentHelper.createElement(this.getType());
        }
        node.addAttribute("name", this.name);
        node.addAttribute("usedTime", usedTime.formatPassTime(true));
        node.addElement("script").addCDATA(ps == null ? String.valueOf(this.preparedScript) : ps.script);
        if (ps != null && !ps.values.isEmpty())
        {
            Element params = node.addElement("parameters");
            int index = 1;
            for (ValuePreparer vp : ps.values)
            {
                params.addElement("parameter").addAttribute("index", String.valueOf(index++))
                        .addText(String.valueOf(vp.getValue()));
            }
        }
        if (error != null)
        {
            node.addElement("error").addText(String.valueOf(error));
        }
        if (this.logger != null)
        {
            this.logger.log(this, node, usedTime, error, conn);
        }
        else if ((type & 1) != 0 && log.isInfoEnabled())
        {
            log.info(node.asXML());
        }
    }

    protected void copy(Dao copyObj)
    {
        super.copy(copyObj);
        BaseDao other = (BaseDao) copyObj;
        other.logTypeName = this.logTypeName;
        other.logType = this.logType;
        other.logger = this.logger;
    }
}
