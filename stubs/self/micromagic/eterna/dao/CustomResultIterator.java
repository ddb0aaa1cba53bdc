// Stand-in for Eterna (self.micromagic), which no registry serves: a ResultIterator over rows created in memory (also the base of query results).
package self.micromagic.eterna.dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import self.micromagic.eterna.dao.impl.EntityImpl;
import self.micromagic.eterna.security.Permission;
import self.micromagic.eterna.share.EternaException;

public class CustomResultIterator implements ResultIterator
{
    private final ResultMetaData metaData;
    private final Permission permission;
    private final List<ResultRow> rows;
    private int index;
    private int totalCount = -1;
    private boolean hasMoreRecord;
    private boolean finished;

    public CustomResultIterator(ResultReaderManager readerManager, Permission permission)
    {
        this(new ResultMetaData(readerManager, null), permission);
    }

    /**
     * Rows with one column per item of the entity.
     */
    public CustomResultIterator(Entity entity, Permission permission)
    {
        this(new ResultMetaData(EntityImpl.createReaderManager(entity), null), permission);
    }

    protected CustomResultIterator(ResultMetaData metaData, Permission permission)
    {
        this.metaData = metaData;
        this.permission = permission;
        this.rows = new ArrayList<ResultRow>();
    }

    private CustomResultIterator(CustomResultIterator other)
    {
        this.metaData = other.metaData;
        this.permission = other.permission;
        this.rows = other.rows;
        this.totalCount = other.totalCount;
        this.hasMoreRecord = other.hasMoreRecord;
        this.finished = true;
    }

    public Permission getPermission()
    {
        return this.permission;
    }

    /**
     * Adds a row of values (in column order); returns it.
     */
    public ResultRow createRow(Object[] values) throws EternaException
    {
        if (this.finished)
        {
            throw new EternaException("The rows have been finished.");
        }
        int count = this.metaData.getColumnCount();
        Object[] tmp = values;
        if (values.length != count)
        {
            tmp = new Object[count];
            System.arraycopy(values, 0, tmp, 0, Math.min(count, values.length));
        }
        ResultRow row = new ResultRow(this, this.metaData, tmp, this.rows.size() + 1);
        this.rows.add(row);
        return row;
    }

    /**
     * Ends the creating of rows; the iterator then stands before the first row.
     */
    public void finishCreateRow()
    {
        this.finished = true;
        this.index = 0;
    }

    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;
    }

    public void setHasMoreRecord(boolean hasMoreRecord)
    {
        this.hasMoreRecord = hasMoreRecord;
    }

    /**
     * Reads one more row for a result that is read while iterated; null when there is none.
     */
    protected ResultRow readMore() throws SQLException
    {
        return null;
    }

    /**
     * Marks that all rows have been read (by a subclass reading rows while iterated).
     */
    protected void setFinished()
    {
        this.finished = true;
    }

    /**
     * Whether all rows are there (not read while iterating).
     */
    protected boolean isFinished()
    {
        return this.finished;
    }

    /**
     * Adds a row read by readMore (for subclasses reading rows while iterated).
     */
    protected ResultRow addReadRow(Object[] values)
    {
        ResultRow row = new ResultRow(this, this.metaData, values, this.rows.size() + 1);
        this.rows.add(row);
        return row;
    }

    private boolean ensure(int size) throws SQLException
    {
        while (this.rows.size() < size)
        {
            if (this.finished || this.readMore() == null)
            {
                return false;
            }
        }
        return true;
    }

    public ResultMetaData getMetaData() throws SQLException
    {
        return this.metaData;
    }

    public boolean hasNextRow() throws SQLException
    {
        return this.ensure(this.index + 1);
    }

    public ResultRow nextRow() throws SQLException
    {
        if (!this.ensure(this.index + 1))
        {
            throw new SQLException("There is no more row.");
        }
        return this.rows.get(this.index++);
    }

    public ResultRow getCurrentRow()
    {
        return this.index > 0 ? this.rows.get(this.index - 1) : null;
    }

    public ResultRow preFetch(int num) throws SQLException
    {
        int pos = this.index + num;
        if (num < 1 || !this.ensure(pos))
        {
            return null;
        }
        return this.rows.get(pos - 1);
    }

    public int getCount() throws SQLException
    {
        return this.finished ? this.rows.size() : -1;
    }

    public int getTotalCount() throws SQLException
    {
        if (this.totalCount >= 0)
        {
            return this.totalCount;
        }
        return this.finished && !this.hasMoreRecord ? this.rows.size() : -1;
    }

    public boolean isTotalCountAvailable() throws SQLException
    {
        return this.totalCount >= 0 || (this.finished && !this.hasMoreRecord);
    }

    public boolean hasMoreRecord()
    {
        return this.hasMoreRecord;
    }

    public ResultIterator copy()
    {
        return this.finished ? new CustomResultIterator(this) : null;
    }

    public void close() throws SQLException
    {
    }

    public boolean hasNext()
    {
        try
        {
            return this.hasNextRow();
        }
        catch (SQLException ex)
        {
            throw new EternaException(ex.getMessage(), ex);
        }
    }

    public ResultRow next()
    {
        try
        {
            if (!this.hasNextRow())
            {
                throw new NoSuchElementException();
            }
            return this.nextRow();
        }
        catch (SQLException ex)
        {
            throw new EternaException(ex.getMessage(), ex);
        }
    }
}
