// Stand-in for Eterna (self.micromagic), which no registry serves: builds the PreparerCreater of a value type (String, int, Datetime...) that converts values and binds them over JDBC.
package self.micromagic.eterna.dao.preparer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.TypeManager;
import self.micromagic.util.MemoryStream;

public class CreaterManager
{
    /**
     * JDBC types by TypeManager type id (flags masked off).
     */
    private static final int[] SQL_TYPES = {
        Types.JAVA_OBJECT, Types.VARCHAR, Types.INTEGER, Types.DOUBLE, Types.VARBINARY, Types.BOOLEAN,
        Types.DATE, Types.TIMESTAMP, Types.BIGINT, Types.TIME, Types.SMALLINT, Types.TINYINT, Types.REAL,
        Types.JAVA_OBJECT, Types.LONGVARCHAR, Types.LONGVARBINARY, Types.LONGVARCHAR, Types.DECIMAL,
        Types.BLOB, Types.CLOB
    };

    private CreaterManager()
    {
    }

    static int getSqlType(int type)
    {
        type = TypeManager.getPureType(type);
        return type >= 0 && type < SQL_TYPES.length ? SQL_TYPES[type] : Types.JAVA_OBJECT;
    }

    public static PreparerCreater createPreparerCreater(int type, String pattern, EternaFactory factory)
    {
        TypeCreater c = new TypeCreater(type < 0 ? TypeManager.TYPE_OBJECT : TypeManager.getPureType(type));
        c.setPattern(pattern);
        return c;
    }

    public static PreparerCreater createPreparerCreater(String typeName, String pattern, EternaFactory factory)
    {
        return createPreparerCreater(typeName == null ? TypeManager.TYPE_STRING : TypeManager.getTypeId(typeName), pattern, factory);
    }

    /**
     * A preparer binding SQL NULL of the given type.
     */
    public static ValuePreparer createNullPreparer(EternaFactory factory, int type)
    {
        return new SimplePreparer(null, getSqlType(type));
    }

    /**
     * A preparer binding the given (already converted) value as it is.
     */
    public static ValuePreparer createValuePreparer(Object value, int type)
    {
        return new SimplePreparer(value, getSqlType(type));
    }

    /**
     * Converts a value to the java type of the given type id.
     */
    public static Object convert(int type, Object value, String pattern)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof MemoryStream)
        {
            value = ((MemoryStream) value).getInputStream();
        }
        try
        {
            switch (type)
            {
                case 1:
                case 14:
                case 19:
                    return value instanceof Object[] && ((Object[]) value).length > 0
                            ? String.valueOf(((Object[]) value)[0]) : value.toString();
                case 2:
                    return value instanceof Number ? Integer.valueOf(((Number) value).intValue())
                            : Integer.valueOf(numText(value));
                case 3:
                    return value instanceof Number ? Double.valueOf(((Number) value).doubleValue())
                            : Double.valueOf(numText(value));
                case 8:
                    return value instanceof Number ? Long.valueOf(((Number) value).longValue())
                            : Long.valueOf(numText(value));
                case 10:
                    return value instanceof Number ? Short.valueOf(((Number) value).shortValue())
                            : Short.valueOf(numText(value));
                case 11:
                    return value instanceof Number ? Byte.valueOf(((Number) value).byteValue())
                            : Byte.valueOf(numText(value));
                case 12:
                    return value instanceof Number ? Float.valueOf(((Number) value).floatValue())
                            : Float.valueOf(numText(value));
                case 17:
                    return value instanceof BigDecimal ? value : new BigDecimal(numText(value));
                case 5:
                    if (value instanceof Boolean)
                    {
                        return value;
                    }
                    if (value instanceof Number)
                    {
                        return Boolean.valueOf(((Number) value).intValue() != 0);
                    }
                    String s = value.toString().trim();
                    return Boolean.valueOf("true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s)
                            || "on".equalsIgnoreCase(s));
                case 6:
                    return new java.sql.Date(toTime(value, pattern));
                case 7:
                    return new java.sql.Timestamp(toTime(value, pattern));
                case 9:
                    return new java.sql.Time(toTime(value, pattern));
                case 4:
                    if (value instanceof byte[] || value instanceof InputStream)
                    {
                        return value;
                    }
                    return value.toString().getBytes(StandardCharsets.UTF_8);
                case 15:
                case 18:
                    if (value instanceof InputStream)
                    {
                        return value;
                    }
                    return new ByteArrayInputStream(value instanceof byte[] ? (byte[]) value
                            : value.toString().getBytes(StandardCharsets.UTF_8));
                case 16:
                    return value instanceof Reader ? value : new StringReader(value.toString());
                default:
                    return value;
            }
        }
        catch (NumberFormatException ex)
        {
            throw new EternaException("Can't convert [" + value + "] to " + TypeManager.getTypeName(type) + ".", ex);
        }
    }

    private static String numText(Object value)
    {
        Object v = value instanceof Object[] && ((Object[]) value).length > 0 ? ((Object[]) value)[0] : value;
        return v.toString().trim();
    }

    private static long toTime(Object value, String pattern)
    {
        if (value instanceof java.util.Date)
        {
            return ((java.util.Date) value).getTime();
        }
        if (value instanceof java.util.Calendar)
        {
            return ((java.util.Calendar) value).getTimeInMillis();
        }
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        String[] patterns = pattern != null ? new String[] {pattern}
                : new String[] {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
                    "yyyy-MM-dd", "HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};
        for (String p : patterns)
        {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            try
            {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                java.util.Date d = f.parse(s, pos);
                if (d != null && pos.getIndex() == s.length())
                {
                    return d.getTime();
                }
            }
            catch (RuntimeException ex)
            {
                // try next pattern
            }
        }
        try
        {
            return Long.parseLong(s);
        }
        catch (NumberFormatException ex)
        {
            throw new EternaException("Can't parse date [" + s + "].", new ParseException(s, 0));
        }
    }

    /**
     * The creater for one of the basic types.
     */
    private static class TypeCreater implements PreparerCreater
    {
        private final int type;
        private String pattern;

        TypeCreater(int type)
        {
            this.type = type;
        }

        public boolean initialize(EternaFactory factory)
        {
            return false;
        }

        public Object getAttribute(String name)
        {
            return "pattern".equals(name) ? this.pattern : null;
        }

        public void setPattern(String pattern)
        {
            this.pattern = pattern;
        }

        public Object convertValue(Object value)
        {
            return convert(this.type, value, this.pattern);
        }

        public Object convertValue(String value)
        {
            if (value != null && value.length() == 0 && this.type != 1 && this.type != 14 && this.type != 19)
            {
                // an empty text is no value for non string types
                return null;
            }
            return convert(this.type, value, this.pattern);
        }

        public ValuePreparer createPreparer(Object value)
        {
            return new SimplePreparer(this.convertValue(value), getSqlType(this.type));
        }

        public ValuePreparer createPreparer(String value)
        {
            return new SimplePreparer(this.convertValue(value), getSqlType(this.type));
        }
    }

    /**
     * Binds one converted value.
     */
    private static class SimplePreparer implements ValuePreparer
    {
        private final Object value;
        private final int sqlType;
        private int relativeIndex;

        SimplePreparer(Object value, int sqlType)
        {
            this.value = value;
            this.sqlType = sqlType;
        }

        public void setValueToStatement(int index, PreparedStatement stmt) throws SQLException
        {
            Object v = this.value instanceof MemoryStream ? ((MemoryStream) this.value).getInputStream() : this.value;
            if (v == null)
            {
                if (this.sqlType == Types.JAVA_OBJECT)
                {
                    stmt.setObject(index, null);
                }
                else
                {
                    stmt.setNull(index, this.sqlType);
                }
            }
            else if (v instanceof InputStream)
            {
                stmt.setBinaryStream(index, (InputStream) v);
            }
            else if (v instanceof Reader)
            {
                stmt.setCharacterStream(index, (Reader) v);
            }
            else if (v instanceof byte[])
            {
                stmt.setBytes(index, (byte[]) v);
            }
            else if (v instanceof String)
            {
                stmt.setString(index, (String) v);
            }
            else if (v instanceof java.util.Date && !(v instanceof java.sql.Date)
                    && !(v instanceof java.sql.Time) && !(v instanceof java.sql.Timestamp))
            {
                stmt.setTimestamp(index, new java.sql.Timestamp(((java.util.Date) v).getTime()));
            }
            else
            {
                stmt.setObject(index, v);
            }
        }

        public void setRelativeIndex(int index)
        {
            this.relativeIndex = index;
        }

        public int getRelativeIndex()
        {
            return this.relativeIndex;
        }

        public Object getValue()
        {
            return this.value;
        }
    }
}
