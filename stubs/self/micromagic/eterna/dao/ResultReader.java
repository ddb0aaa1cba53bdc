// Stand-in for Eterna (self.micromagic), which no registry serves: reads one column of a JDBC ResultSet (a config bean: name, column, type, format, caption, attributes).
package self.micromagic.eterna.dao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

import self.micromagic.eterna.share.AttributeManager;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.TypeManager;

public class ResultReader
{
    private String name;
    private String alias;
    private String columnName;
    private int columnIndex = -1;
    private String caption;
    private String typeName;
    private int type = TypeManager.TYPE_NONE;
    private String formatName;
    private ResultFormat format;
    private String orderName;
    private boolean visible = true;
    private AttributeManager attributes = new AttributeManager();

    public ResultReader()
    {
    }

    public ResultReader(String name)
    {
        this.name = name;
    }

    /**
     * Finds the format (an object of the factory) and initializes it.
     */
    public void initialize(EternaFactory factory) throws EternaException
    {
        if (this.format != null && factory != null)
        {
            this.format.initialize(factory);
        }
        else if (this.formatName != null && this.formatName.length() > 0 && factory != null)
        {
            Object obj = factory.createObject(this.formatName);
            if (!(obj instanceof ResultFormat))
            {
                throw new EternaException("The object [" + this.formatName + "] of reader [" + this.name
                        + "] isn't a ResultFormat.");
            }
            this.format = (ResultFormat) obj;
            this.format.initialize(factory);
        }
    }

    /**
     * Reads this reader's value from the current row of the result set.
     *
     * @param index  the column index to read from, or -1 to find the column by name
     */
    public Object readResult(ResultSet rs, int index) throws SQLException
    {
        int col = index > 0 ? index : this.columnIndex > 0 ? this.columnIndex : rs.findColumn(this.getLabel());
        Object v;
        switch (TypeManager.getPureType(this.type))
        {
            case 1:
            case 14:
            case 16:
            case 19:
                return rs.getString(col);
            case 2:
                v = Integer.valueOf(rs.getInt(col));
                break;
            case 3:
                v = Double.valueOf(rs.getDouble(col));
                break;
            case 8:
                v = Long.valueOf(rs.getLong(col));
                break;
            case 10:
                v = Short.valueOf(rs.getShort(col));
                break;
            case 11:
                v = Byte.valueOf(rs.getByte(col));
                break;
            case 12:
                v = Float.valueOf(rs.getFloat(col));
                break;
            case 5:
                v = Boolean.valueOf(rs.getBoolean(col));
                break;
            case 6:
                return rs.getDate(col);
            case 7:
                return rs.getTimestamp(col);
            case 9:
                return rs.getTime(col);
            case 17:
                return rs.getBigDecimal(col);
            case 4:
            case 15:
            case 18:
                return toBytes(rs.getObject(col));
            default:
                Object obj = rs.getObject(col);
                if (obj instanceof Blob)
                {
                    return toBytes(obj);
                }
                if (obj instanceof Clob)
                {
                    Clob c = (Clob) obj;
                    return c.getSubString(1, (int) c.length());
                }
                return obj;
        }
        return rs.wasNull() ? null : v;
    }

    private static Object toBytes(Object obj) throws SQLException
    {
        if (obj == null || obj instanceof byte[])
        {
            return obj;
        }
        InputStream in;
        if (obj instanceof Blob)
        {
            in = ((Blob) obj).getBinaryStream();
        }
        else if (obj instanceof InputStream)
        {
            in = (InputStream) obj;
        }
        else if (obj instanceof Clob || obj instanceof Reader || obj instanceof String)
        {
            String s = obj instanceof Clob ? ((Clob) obj).getSubString(1, (int) ((Clob) obj).length())
                    : obj.toString();
            return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        else
        {
            return obj;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
            {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException ex)
        {
            throw new SQLException("Can't read binary column.", ex);
        }
    }

    /**
     * The column label looked for in the result set (table alias and quotes taken off).
     */
    private String getLabel()
    {
        String col = this.getColumnName();
        int dot = col.lastIndexOf('.');
        if (dot != -1)
        {
            col = col.substring(dot + 1);
        }
        if (col.length() > 1 && (col.charAt(0) == '"' || col.charAt(0) == '`'))
        {
            col = col.substring(1, col.length() - 1);
        }
        return col;
    }

    /**
     * A copy with the same settings (the format object is shared).
     */
    public ResultReader copy()
    {
        ResultReader r = new ResultReader(this.name);
        r.alias = this.alias;
        r.columnName = this.columnName;
        r.columnIndex = this.columnIndex;
        r.caption = this.caption;
        r.typeName = this.typeName;
        r.type = this.type;
        r.formatName = this.formatName;
        r.format = this.format;
        r.orderName = this.orderName;
        r.visible = this.visible;
        for (String n : this.attributes.getAttributeNames())
        {
            r.attributes.setAttribute(n, this.attributes.getAttribute(n));
        }
        return r;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The name used when the row is given out (e.g. as a map key); the name by default.
     */
    public String getAlias()
    {
        return this.alias == null ? this.name : this.alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public String getColumnName()
    {
        return this.columnName == null ? this.name : this.columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public int getColumnIndex()
    {
        return this.columnIndex;
    }

    public void setColumnIndex(int columnIndex)
    {
        this.columnIndex = columnIndex;
    }

    public String getCaption()
    {
        return this.caption == null ? this.getAlias() : this.caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public int getType()
    {
        return this.type;
    }

    public String getTypeName()
    {
        return this.typeName == null ? TypeManager.getTypeName(this.type) : this.typeName;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
        this.type = typeName == null ? TypeManager.TYPE_NONE : TypeManager.getTypeId(typeName);
    }

    /**
     * Same as setTypeName (the config attribute "type").
     */
    public void setType(String typeName)
    {
        this.setTypeName(typeName);
    }

    public String getFormatName()
    {
        return this.formatName;
    }

    public void setFormatName(String formatName)
    {
        this.formatName = formatName;
        this.format = null;
    }

    public ResultFormat getFormat()
    {
        return this.format;
    }

    public void setFormat(ResultFormat format)
    {
        this.format = format;
    }

    /**
     * The SQL expression used to order by this reader; the column name by default.
     */
    public String getOrderName()
    {
        return this.orderName == null ? this.getColumnName() : this.orderName;
    }

    public void setOrderName(String orderName)
    {
        this.orderName = orderName;
    }

    /**
     * Whether the reader's value is given out (printed).
     */
    public boolean isValid()
    {
        return this.visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public Object getAttribute(String name)
    {
        return this.attributes.getAttribute(name);
    }

    public String[] getAttributeNames()
    {
        return this.attributes.getAttributeNames();
    }

    public Object setAttribute(String name, Object value)
    {
        return this.attributes.setAttribute(name, value);
    }

    public String toString()
    {
        return "ResultReader[" + this.name + "]";
    }
}
