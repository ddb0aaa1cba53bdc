// Stand-in for Eterna (self.micromagic), which no registry serves: one row of a query result, values by column index or name, raw or formatted.
package self.micromagic.eterna.dao;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;


public class ResultRow implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Object[] values;
    private final String[] names;
    private final int rowNum;
    private transient Object[] formated;
    private transient ResultIterator resultIterator;
    private transient ResultMetaData metaData;

    /**
     * @param values  the values in the order of the meta data's columns
     * @param rowNum  the number of the row in its result (1-based)
     */
    public ResultRow(ResultIterator resultIterator, ResultMetaData metaData, Object[] values, int rowNum)
    {
        this.resultIterator = resultIterator;
        this.metaData = metaData;
        this.values = values;
        this.rowNum = rowNum;
        int count = metaData.getColumnCount();
        this.names = new String[count];
        for (int i = 0; i < count; i++)
        {
            this.names[i] = metaData.getColumnName(i + 1);
        }
    }

    public ResultIterator getResultIterator()
    {
        return this.resultIterator;
    }

    public ResultMetaData getResultMetaData()
    {
        return this.metaData;
    }

    public int getRowNum()
    {
        return this.rowNum;
    }

    /**
     * The index (1-based) of the column of the name (reader name or alias).
     */
    public int findColumn(String name) throws SQLException
    {
        int index = this.findColumn0(name);
        if (index == -1)
        {
            throw new SQLException("Not found column [" + name + "].");
        }
        return index;
    }

    private int findColumn0(String name)
    {
        if (this.metaData != null)
        {
            return this.metaData.findColumn(name, true);
        }
        for (int i = 0; i < this.names.length; i++)
        {
            if (this.names[i].equals(name))
            {
                return i + 1;
            }
        }
        return -1;
    }

    public int getColumnCount()
    {
        return this.values.length;
    }

    public Object getObject(int column) throws SQLException
    {
        if (column < 1 || column > this.values.length)
        {
            throw new SQLException("Column index [" + column + "] out of range [1, " + this.values.length + "].");
        }
        return this.values[column - 1];
    }

    public Object getObject(String name) throws SQLException
    {
        return this.getObject(this.findColumn(name));
    }

    /**
     * The value after the reader's format (the raw value when the reader has none).
     */
    public Object getFormated(int column) throws SQLException
    {
        if (this.formated == null)
        {
            this.formated = new Object[this.values.length];
        }
        Object r = this.formated[column - 1];
        if (r == null)
        {
            Object v = this.getObject(column);
            ResultReader reader = this.metaData == null ? null : this.metaData.getColumnReader(column);
            ResultFormat f = reader == null ? null : reader.getFormat();
            if (f == null)
            {
                r = v;
            }
            else if (v == null)
            {
                r = f.useEmptyString() ? "" : null;
            }
            else
            {
                r = f.format(v, this, reader, this.resultIterator instanceof CustomResultIterator
                        ? ((CustomResultIterator) this.resultIterator).getPermission() : null);
            }
            this.formated[column - 1] = r;
        }
        return r;
    }

    public Object getFormated(String name) throws SQLException
    {
        return this.getFormated(this.findColumn(name));
    }

    /**
     * The formatted value (same as getFormated).
     */
    public Object getSmartValue(int column) throws SQLException
    {
        return this.getFormated(column);
    }

    /**
     * The formatted value of the named column; with notNull false a missing column gives null.
     */
    public Object getSmartValue(String name, boolean notNull) throws SQLException
    {
        int index = this.findColumn0(name);
        if (index == -1)
        {
            if (notNull)
            {
                throw new SQLException("Not found column [" + name + "].");
            }
            return null;
        }
        return this.getFormated(index);
    }

    public String getString(int column) throws SQLException
    {
        Object v = this.getObject(column);
        if (v instanceof byte[])
        {
            return new String((byte[]) v, StandardCharsets.UTF_8);
        }
        return v == null ? null : v.toString();
    }

    public String getString(String name) throws SQLException
    {
        return this.getString(this.findColumn(name));
    }

    public int getInt(int column) throws SQLException
    {
        Number n = this.toNumber(column);
        return n == null ? 0 : n.intValue();
    }

    public int getInt(String name) throws SQLException
    {
        return this.getInt(this.findColumn(name));
    }

    public long getLong(int column) throws SQLException
    {
        Number n = this.toNumber(column);
        return n == null ? 0L : n.longValue();
    }

    public long getLong(String name) throws SQLException
    {
        return this.getLong(this.findColumn(name));
    }

    public double getDouble(int column) throws SQLException
    {
        Number n = this.toNumber(column);
        return n == null ? 0.0 : n.doubleValue();
    }

    public double getDouble(String name) throws SQLException
    {
        return this.getDouble(this.findColumn(name));
    }

    public boolean getBoolean(int column) throws SQLException
    {
        Object v = this.getObject(column);
        if (v instanceof Boolean)
        {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof Number)
        {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
    }

    public boolean getBoolean(String name) throws SQLException
    {
        return this.getBoolean(this.findColumn(name));
    }

    public java.sql.Timestamp getTimestamp(int column) throws SQLException
    {
        Object v = this.getObject(column);
        if (v == null || v instanceof java.sql.Timestamp)
        {
            return (java.sql.Timestamp) v;
        }
        if (v instanceof java.util.Date)
        {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        try
        {
            return java.sql.Timestamp.valueOf(v.toString().trim());
        }
        catch (IllegalArgumentException ex)
        {
            throw new SQLException("Value [" + v + "] isn't a timestamp.", ex);
        }
    }

    public java.sql.Timestamp getTimestamp(String name) throws SQLException
    {
        return this.getTimestamp(this.findColumn(name));
    }

    public byte[] getBytes(int column) throws SQLException
    {
        Object v = this.getObject(column);
        if (v == null || v instanceof byte[])
        {
            return (byte[]) v;
        }
        return v.toString().getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getBytes(String name) throws SQLException
    {
        return this.getBytes(this.findColumn(name));
    }

    /**
     * The binary value as a stream (binary columns are read into memory), null for a null value.
     */
    public InputStream getBinaryStream(int column) throws SQLException
    {
        byte[] b = this.getBytes(column);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public InputStream getBinaryStream(String name) throws SQLException
    {
        return this.getBinaryStream(this.findColumn(name));
    }

    private Number toNumber(int column) throws SQLException
    {
        Object v = this.getObject(column);
        if (v == null || v instanceof Number)
        {
            return (Number) v;
        }
        if (v instanceof Boolean)
        {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        if (v instanceof java.util.Date)
        {
            return ((java.util.Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.length() == 0)
        {
            return null;
        }
        try
        {
            return new BigDecimal(s);
        }
        catch (NumberFormatException ex)
        {
            throw new SQLException("Value [" + s + "] isn't a number.", ex);
        }
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder("ResultRow[").append(this.rowNum).append("]{");
        for (int i = 0; i < this.values.length; i++)
        {
            buf.append(i > 0 ? ", " : "").append(this.names[i]).append('=').append(this.values[i]);
        }
        return buf.append('}').toString();
    }

}
