// Stand-in for Eterna (self.micromagic), which no registry serves: a query: runs its SQL over JDBC, reads rows with its readers, pages (start row / max count), orders and counts.
package self.micromagic.eterna.dao.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.dao.CustomResultIterator;
import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.EntityItem;
import self.micromagic.eterna.dao.EntityRef;
import self.micromagic.eterna.dao.Query;
import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.ResultMetaData;
import self.micromagic.eterna.dao.ResultReader;
import self.micromagic.eterna.dao.ResultReaderManager;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.logging.TimeLogger;

/**
 * Config setters/adders (besides BaseDao's): addResultReader(ResultReader), addReaderEntityRef(EntityRef)
 * (one reader per entity item), setOrderIndex (the #sub that gets the order, e.g. "#sub[order by $]"),
 * setMaxCount, setStartRow, setTotalCountModel. With no reader at all, the readers are the columns of
 * the result.
 */
public abstract class AbstractQuery extends BaseDao implements Query
{
    private final List<ResultReader> configReaders = new ArrayList<ResultReader>();
    private final List<EntityRef> readerRefs = new ArrayList<EntityRef>();
    private ResultReaderManager readerManager;
    private int orderIndex = -1;
    private String orderText;
    private int startRow = 1;
    private int maxCount = -1;
    private int totalCountModel = TOTAL_COUNT_MODEL_NONE;

    public String getType() throws EternaException
    {
        return "query";
    }

    protected void initElse(EternaFactory factory)
    {
        super.initElse(factory);
        ResultReaderManager rm = new ResultReaderManager();
        rm.setName(this.name);
        for (ResultReader r : this.configReaders)
        {
            rm.addReader(r);
        }
        for (EntityRef ref : this.readerRefs)
        {
            for (EntityItem item : EntityImpl.listRefItems(ref, factory))
            {
                if (ref.isIgnoreSame() && rm.getReader(item.getName()) != null)
                {
                    continue;
                }
                ResultReader r = EntityImpl.createReader(item);
                r.setColumnName(EntityImpl.getColumnNameWithTableAlias(ref.getTableAlias(), r.getColumnName()));
                rm.addReader(r);
            }
        }
        rm.initialize(factory);
        this.readerManager = rm;
    }

    public void addResultReader(ResultReader reader)
    {
        this.configReaders.add(reader);
    }

    public void addReaderEntityRef(EntityRef ref)
    {
        this.readerRefs.add(ref);
    }

    /**
     * A copy of the readers in use, which may be changed and set back with setReaderManager.
     */
    public ResultReaderManager getReaderManager() throws EternaException
    {
        return this.getReaderManager0(null).copy();
    }

    public void setReaderManager(ResultReaderManager readerManager) throws EternaException
    {
        this.readerManager = readerManager;
    }

    /**
     * The readers for a result: those configured, or (none configured) the columns of the result set.
     */
    protected ResultReaderManager getReaderManager0(ResultSet rs)
    {
        ResultReaderManager rm = this.readerManager;
        if (rm == null)
        {
            rm = new ResultReaderManager();
            rm.setName(this.name);
        }
        if (rs != null && rm.isEmpty())
        {
            try
            {
                return ResultReaderManager.fromMetaData(rs.getMetaData(), this.factory);
            }
            catch (SQLException ex)
            {
                throw new EternaException("Can't read the columns of the result.", ex);
            }
        }
        return rm;
    }

    public int getOrderIndex()
    {
        return this.orderIndex;
    }

    public void setOrderIndex(int orderIndex)
    {
        this.orderIndex = orderIndex;
    }

    /**
     * Orders by the readers: "name" or "+name" ascending, "-name" descending.
     */
    public void setMultipleOrder(String[] orderNames) throws EternaException
    {
        if (orderNames == null || orderNames.length == 0)
        {
            this.orderText = null;
            return;
        }
        ResultReaderManager rm = this.getReaderManager0(null);
        StringBuilder buf = new StringBuilder();
        for (String n : orderNames)
        {
            String tmp = n.trim();
            boolean desc = false;
            if (tmp.startsWith("-") || tmp.startsWith("+"))
            {
                desc = tmp.charAt(0) == '-';
                tmp = tmp.substring(1).trim();
            }
            if (tmp.length() == 0)
            {
                continue;
            }
            ResultReader r = rm.getReader(tmp);
            String col;
            if (r != null)
            {
                col = r.getOrderName();
            }
            else if (tmp.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?"))
            {
                col = tmp;
            }
            else
            {
                throw new EternaException("Not found order reader [" + tmp + "] in query [" + this.name + "].");
            }
            if (buf.length() > 0)
            {
                buf.append(", ");
            }
            buf.append(col).append(desc ? " DESC" : " ASC");
        }
        this.orderText = buf.length() == 0 ? null : buf.toString();
    }

    public int getStartRow()
    {
        return this.startRow;
    }

    public void setStartRow(int startRow)
    {
        this.startRow = startRow < 1 ? 1 : startRow;
    }

    public int getMaxCount()
    {
        return this.maxCount;
    }

    public void setMaxCount(int maxCount)
    {
        this.maxCount = maxCount;
    }

    public int getTotalCountModel()
    {
        return this.totalCountModel;
    }

    public void setTotalCountModel(int totalCountModel)
    {
        this.totalCountModel = totalCountModel;
    }

    /**
     * The SQL of the query, with or without the order.
     */
    protected PreparedScript buildQueryScript(boolean withOrder) throws EternaException
    {
        Map<Integer, String> special = null;
        if (this.orderIndex > 0 && (this.orderText != null || !withOrder))
        {
            special = new HashMap<Integer, String>();
            special.put(Integer.valueOf(this.orderIndex), withOrder ? this.orderText : "");
        }
        PreparedScript ps = this.buildScript(special);
        if (withOrder && this.orderIndex <= 0 && this.orderText != null)
        {
            ps = new PreparedScript(addOrder(ps.script, this.orderText), ps.values);
        }
        return ps;
    }

    protected String buildExecuteScript() throws EternaException
    {
        return this.buildQueryScript(true).script;
    }

    /**
     * Puts the order first into the script's last top level "ORDER BY", or appends one.
     */
    private static String addOrder(String script, String order)
    {
        ScriptParser.Element[] elements = new ScriptParser().parseScript(script, 1);
        int depth = 0;
        int insertAt = -1;
        for (int i = 0; i < elements.length; i++)
        {
            ScriptParser.Element e = elements[i];
            if (e.getType() == ScriptParser.TYPE_OPERATOR && "(".equals(e.getText()))
            {
                depth++;
            }
            else if (e.getType() == ScriptParser.TYPE_OPERATOR && ")".equals(e.getText()))
            {
                depth--;
            }
            else if (depth == 0 && e.getType() == ScriptParser.TYPE_KEYWORD && "ORDER".equals(e.getText())
                    && i + 1 < elements.length && "BY".equals(elements[i + 1].getText()))
            {
                insertAt = elements[i + 1].getPosition() + 2;
            }
        }
        if (insertAt == -1)
        {
            return script + " ORDER BY " + order;
        }
        return script.substring(0, insertAt) + " " + order + "," + script.substring(insertAt);
    }

    /**
     * A query giving one row with the count of all rows of this query (in column 1).
     */
    protected Query getCountQuery() throws EternaException
    {
        return new CountQuery(this);
    }

    public void execute(Connection conn) throws EternaException, SQLException
    {
        this.executeQuery(conn).close();
    }

    public ResultIterator executeQuery(Connection conn) throws EternaException, SQLException
    {
        TimeLogger usedTime = new TimeLogger();
        PreparedScript ps = null;
        Throwable error = null;
        try
        {
            ps = this.buildQueryScript(true);
            QueryResult result;
            PreparedStatement stmt = this.prepareStatement(conn, ps);
            try
            {
                if (this.maxCount >= 0)
                {
                    long limit = (long) this.startRow + this.maxCount;
                    stmt.setMaxRows(limit > Integer.MAX_VALUE ? 0 : (int) limit);
                }
                ResultSet rs = stmt.executeQuery();
                try
                {
                    result = new QueryResult(new ResultMetaData(this.getReaderManager0(rs), this));
                    skipRows(rs, this.startRow - 1);
                    int count = 0;
                    boolean hasMore = false;
                    while (rs.next())
                    {
                        if (this.maxCount >= 0 && count >= this.maxCount)
                        {
                            hasMore = true;
                            break;
                        }
                        result.add(readRow(rs, result));
                        count++;
                    }
                    result.setHasMoreRecord(hasMore);
                    result.finishCreateRow();
                }
                finally
                {
                    rs.close();
                }
            }
            finally
            {
                stmt.close();
            }
            this.setTotalCount(result, conn, result.getCount(), result.hasMoreRecord());
            return result;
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

    /**
     * Rows are read from the open result set while iterated; the statement is closed after the last row
     * (or by close()).
     */
    public ResultIterator executeQueryHoldConnection(Connection conn) throws EternaException, SQLException
    {
        TimeLogger usedTime = new TimeLogger();
        PreparedScript ps = null;
        Throwable error = null;
        try
        {
            ps = this.buildQueryScript(true);
            PreparedStatement stmt = this.prepareStatement(conn, ps);
            HeldResult result;
            try
            {
                ResultSet rs = stmt.executeQuery();
                result = new HeldResult(new ResultMetaData(this.getReaderManager0(rs), this), stmt, rs,
                        this.maxCount, this.startRow);
                skipRows(rs, this.startRow - 1);
            }
            catch (SQLException ex)
            {
                stmt.close();
                throw ex;
            }
            if (this.totalCountModel >= 0 || this.totalCountModel == TOTAL_COUNT_MODEL_COUNT)
            {
                this.setTotalCount(result, conn, -1, true);
                result.totalSet = true;
            }
            return result;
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

    private void setTotalCount(CustomResultIterator result, Connection conn, int count, boolean hasMore)
            throws SQLException
    {
        int model = this.totalCountModel;
        if (model >= 0)
        {
            result.setTotalCount(model);
        }
        else if (!hasMore && count >= 0)
        {
            // the end of the rows was reached: the total is known
            result.setTotalCount(this.startRow - 1 + count);
        }
        else if (model == TOTAL_COUNT_MODEL_AUTO || model == TOTAL_COUNT_MODEL_COUNT)
        {
            ResultIterator c = this.getCountQuery().executeQuery(conn);
            result.setTotalCount(c.hasNextRow() ? c.nextRow().getInt(1) : 0);
        }
    }

    private static void skipRows(ResultSet rs, int count) throws SQLException
    {
        for (int i = 0; i < count; i++)
        {
            if (!rs.next())
            {
                return;
            }
        }
    }

    private static Object[] readRow(ResultSet rs, CustomResultIterator result) throws SQLException
    {
        ResultMetaData meta = result.getMetaData();
        int count = meta.getColumnCount();
        Object[] values = new Object[count];
        for (int i = 1; i <= count; i++)
        {
            values[i - 1] = meta.getColumnReader(i).readResult(rs, -1);
        }
        return values;
    }

    protected void copy(Dao copyObj)
    {
        super.copy(copyObj);
        AbstractQuery other = (AbstractQuery) copyObj;
        other.configReaders.addAll(this.configReaders);
        other.readerRefs.addAll(this.readerRefs);
        other.readerManager = this.readerManager;
        other.orderIndex = this.orderIndex;
        other.orderText = this.orderText;
        other.startRow = this.startRow;
        other.maxCount = this.maxCount;
        other.totalCountModel = this.totalCountModel;
    }

    /**
     * All rows of a query read at once.
     */
    private static class QueryResult extends CustomResultIterator
    {
        QueryResult(ResultMetaData meta)
        {
            super(meta, null);
        }

        void add(Object[] values)
        {
            this.createRow(values);
        }
    }

    /**
     * Rows read from the open result set while iterated.
     */
    private static class HeldResult extends CustomResultIterator
    {
        private final PreparedStatement stmt;
        private final ResultSet rs;
        private final int maxCount;
        private final int startRow;
        private int readCount;
        private boolean closed;
        boolean totalSet;

        HeldResult(ResultMetaData meta, PreparedStatement stmt, ResultSet rs, int maxCount, int startRow)
        {
            super(meta, null);
            this.stmt = stmt;
            this.rs = rs;
            this.maxCount = maxCount;
            this.startRow = startRow;
        }

        protected ResultRow readMore() throws SQLException
        {
            if (this.closed)
            {
                return null;
            }
            boolean has = this.rs.next();
            if (has && (this.maxCount < 0 || this.readCount < this.maxCount))
            {
                this.readCount++;
                return this.addReadRow(readRow(this.rs, this));
            }
            this.setHasMoreRecord(has);
            if (!has && !this.totalSet)
            {
                this.setTotalCount(this.startRow - 1 + this.readCount);
            }
            this.close();
            this.setFinished();
            return null;
        }

        public void close() throws SQLException
        {
            if (!this.closed)
            {
                this.closed = true;
                try
                {
                    this.rs.close();
                }
                finally
                {
                    this.stmt.close();
                }
            }
        }
    }

    /**
     * "select count(*)" over the parent query's SQL (without order and paging).
     */
    private static class CountQuery extends AbstractQuery
    {
        private final AbstractQuery parent;

        CountQuery(AbstractQuery parent)
        {
            this.parent = parent;
            this.name = parent.name + ".count";
            this.factory = parent.factory;
            this.initialized = true;
        }

        protected PreparedScript buildQueryScript(boolean withOrder)
        {
            PreparedScript ps = this.parent.buildQueryScript(false);
            return new PreparedScript("SELECT COUNT(*) FROM (" + ps.script + ") ETERNA_COUNT_TMP", ps.values);
        }

        public int getLogType()
        {
            return this.parent.getLogType();
        }

        public Object create()
        {
            return this;
        }
    }
}
