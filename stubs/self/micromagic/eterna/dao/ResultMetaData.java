// Stand-in for Eterna (self.micromagic), which no registry serves: the columns (readers) of a query result.
package self.micromagic.eterna.dao;

import self.micromagic.eterna.share.EternaException;

public class ResultMetaData
{
    private final ResultReaderManager readerManager;
    private final Query query;

    public ResultMetaData(ResultReaderManager readerManager, Query query)
    {
        this.readerManager = readerManager;
        this.query = query;
    }

    public ResultReaderManager getReaderManager()
    {
        return this.readerManager;
    }

    /**
     * The query that made the result, null for a custom result.
     */
    public Query getQuery()
    {
        return this.query;
    }

    public int getColumnCount()
    {
        return this.readerManager.getReaderCount();
    }

    public ResultReader getColumnReader(int column)
    {
        return this.readerManager.getReader(column);
    }

    /**
     * The name of the column (its reader's name), 1-based.
     */
    public String getColumnName(int column)
    {
        return this.readerManager.getReader(column).getName();
    }

    public String getColumnCaption(int column)
    {
        return this.readerManager.getReader(column).getCaption();
    }

    /**
     * The index (1-based) of the named column; throws when there is none.
     */
    public int findColumn(String name) throws EternaException
    {
        int index = this.readerManager.getReaderIndex(name);
        if (index == -1)
        {
            throw new EternaException("Not found column [" + name + "].");
        }
        return index;
    }

    /**
     * Like findColumn, but -1 when there is none.
     */
    public int findColumn(String name, boolean notThrow)
    {
        int index = this.readerManager.getReaderIndex(name);
        if (index == -1 && !notThrow)
        {
            throw new EternaException("Not found column [" + name + "].");
        }
        return index;
    }
}
