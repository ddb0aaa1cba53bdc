// Stand-in for Eterna (self.micromagic), which no registry serves: the ordered readers of a query, with the subset/order to show (setReaderList).
package self.micromagic.eterna.dao;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public class ResultReaderManager
{
    private String name;
    private EternaFactory factory;
    private final List<ResultReader> allReaders = new ArrayList<ResultReader>();
    private final Map<String, ResultReader> readerMap = new HashMap<String, ResultReader>();
    /**
     * The readers in use (all, or those chosen by setReaderList).
     */
    private List<ResultReader> readers = this.allReaders;

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public EternaFactory getFactory()
    {
        return this.factory;
    }

    public void initialize(EternaFactory factory) throws EternaException
    {
        this.factory = factory;
        for (ResultReader r : this.allReaders)
        {
            r.initialize(factory);
        }
    }

    public void addReader(ResultReader reader) throws EternaException
    {
        if (this.readerMap.containsKey(reader.getName()))
        {
            throw new EternaException("Duplicate reader [" + reader.getName() + "] in [" + this.name + "].");
        }
        this.readerMap.put(reader.getName(), reader);
        this.allReaders.add(reader);
        if (this.readers != this.allReaders)
        {
            this.readers.add(reader);
        }
    }

    /**
     * Whether no reader was configured (readers then come from the columns of the result).
     */
    public boolean isEmpty()
    {
        return this.allReaders.isEmpty();
    }

    /**
     * Makes one reader per column of the result set (for queries with no configured readers).
     */
    public static ResultReaderManager fromMetaData(ResultSetMetaData meta, EternaFactory factory)
            throws SQLException
    {
        ResultReaderManager m = new ResultReaderManager();
        m.factory = factory;
        int count = meta.getColumnCount();
        for (int i = 1; i <= count; i++)
        {
            String label = meta.getColumnLabel(i);
            if (label == null || label.length() == 0)
            {
                label = meta.getColumnName(i);
            }
            if (m.readerMap.containsKey(label))
            {
                label = label + "_" + i;
            }
            ResultReader r = new ResultReader(label);
            r.setColumnIndex(i);
            m.addReader(r);
        }
        return m;
    }

    /**
     * Uses only the named readers, in this order; null or an empty array uses all again.
     */
    public void setReaderList(String[] names) throws EternaException
    {
        if (names == null || names.length == 0)
        {
            this.readers = this.allReaders;
            return;
        }
        List<ResultReader> tmp = new ArrayList<ResultReader>(names.length);
        for (String n : names)
        {
            String rn = n.trim();
            if (rn.length() == 0)
            {
                continue;
            }
            ResultReader r = this.readerMap.get(rn);
            if (r == null)
            {
                throw new EternaException("Not found reader [" + rn + "] in [" + this.name + "].");
            }
            if (!tmp.contains(r))
            {
                tmp.add(r);
            }
        }
        this.readers = tmp;
    }

    public int getReaderCount()
    {
        return this.readers.size();
    }

    /**
     * The reader at the index (1-based) of the readers in use.
     */
    public ResultReader getReader(int index)
    {
        return this.readers.get(index - 1);
    }

    /**
     * A reader of the name (in use or not), null when none.
     */
    public ResultReader getReader(String name)
    {
        return this.readerMap.get(name);
    }

    /**
     * The index (1-based) of the reader in use with the name (or alias), -1 when none.
     */
    public int getReaderIndex(String name)
    {
        for (int i = 0; i < this.readers.size(); i++)
        {
            if (this.readers.get(i).getName().equals(name))
            {
                return i + 1;
            }
        }
        for (int i = 0; i < this.readers.size(); i++)
        {
            if (name.equals(this.readers.get(i).getAlias()))
            {
                return i + 1;
            }
        }
        return -1;
    }

    public List<ResultReader> getReaderList()
    {
        return Collections.unmodifiableList(this.readers);
    }

    /**
     * A copy that can be changed (setReaderList) without changing this one; readers are shared.
     */
    public ResultReaderManager copy()
    {
        ResultReaderManager m = new ResultReaderManager();
        m.name = this.name;
        m.factory = this.factory;
        m.allReaders.addAll(this.allReaders);
        m.readerMap.putAll(this.readerMap);
        if (this.readers != this.allReaders)
        {
            m.readers = new ArrayList<ResultReader>(this.readers);
        }
        return m;
    }
}
