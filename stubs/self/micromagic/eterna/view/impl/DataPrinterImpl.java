// Stand-in for Eterna (self.micromagic), which no registry serves: the plain DataPrinter writing real JSON.
package self.micromagic.eterna.view.impl;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.ResultMetaData;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;
import self.micromagic.eterna.view.DataPrinter;
import self.micromagic.eterna.view.StringCoder;

/**
 * null, strings, numbers (NaN/Infinity as null), booleans, chars, enums (name), dates (dateFormat,
 * quoted), maps (keys as strings), collections, iterators, enumerations, arrays, ResultRow (its valid
 * columns by name), ResultIterator (its rows), BeanPrinter values (they print themselves), other beans
 * (their readable properties).
 */
public class DataPrinterImpl implements DataPrinter, EternaObject {

    protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected StringCoder stringCoder = new StringCoderImpl();

    private String name;
    private String stringCoderName;
    private boolean initialized;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The factory's StringCoder of this name is used (else a plain StringCoderImpl). */
    public void setStringCoderName(String name) {
        this.stringCoderName = name;
    }

    public void setDateFormat(String pattern) {
        this.dateFormat = new SimpleDateFormat(pattern);
    }

    @Override
    public boolean initialize(EternaFactory factory) throws EternaException {
        if (this.initialized) {
            return true;
        }
        this.initialized = true;
        if (this.stringCoderName != null) {
            this.stringCoder = factory.getStringCoder(this.stringCoderName);
        }
        return false;
    }

    @Override
    public void print(Writer out, Object value) throws IOException, EternaException {
        if (value == null) {
            out.write("null");
        } else if (value instanceof String) {
            this.printString(out, (String) value);
        } else if (value instanceof Number) {
            this.printNumber(out, (Number) value);
        } else if (value instanceof Boolean) {
            out.write(value.toString());
        } else if (value instanceof Character || value instanceof CharSequence) {
            this.printString(out, value.toString());
        } else if (value instanceof Enum) {
            this.printString(out, ((Enum<?>) value).name());
        } else if (value instanceof Date) {
            this.printDate(out, (Date) value);
        } else if (value instanceof BeanPrinter) {
            ((BeanPrinter) value).print(this, out, value);
        } else if (value instanceof Map) {
            this.printMap(out, (Map<?, ?>) value);
        } else if (value instanceof Collection) {
            this.printCollection(out, (Collection<?>) value);
        } else if (value instanceof Iterator) {
            this.printIterator(out, (Iterator<?>) value);
        } else if (value instanceof Enumeration) {
            this.printEnumeration(out, (Enumeration<?>) value);
        } else if (value.getClass().isArray()) {
            this.printArray(out, value);
        } else if (value instanceof ResultRow) {
            try {
                this.printResultRow(out, (ResultRow) value, true);
            } catch (SQLException ex) {
                throw new EternaException("Error in print a result row.", ex);
            }
        } else if (value instanceof ResultIterator) {
            try {
                this.printResultIterator(out, (ResultIterator) value);
            } catch (SQLException ex) {
                throw new EternaException("Error in print a result iterator.", ex);
            }
        } else if (value instanceof Class) {
            this.printString(out, ((Class<?>) value).getName());
        } else {
            this.printBean(out, value);
        }
    }

    @Override
    public void printString(Writer out, String str) throws IOException, EternaException {
        if (str == null) {
            out.write("null");
            return;
        }
        out.write('"');
        this.stringCoder.toJsonString(out, str);
        out.write('"');
    }

    protected void printNumber(Writer out, Number n) throws IOException {
        if ((n instanceof Double && (((Double) n).isNaN() || ((Double) n).isInfinite()))
                || (n instanceof Float && (((Float) n).isNaN() || ((Float) n).isInfinite()))) {
            out.write("null");
        } else if (n instanceof java.math.BigDecimal) {
            out.write(((java.math.BigDecimal) n).toPlainString());
        } else {
            out.write(n.toString());
        }
    }

    protected void printDate(Writer out, Date d) throws IOException, EternaException {
        String s;
        DateFormat f = this.dateFormat;
        synchronized (f) {
            s = f.format(d);
        }
        this.printString(out, s);
    }

    public void printMap(Writer out, Map map) throws IOException, EternaException {
        out.write('{');
        boolean first = true;
        for (Object o : map.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            if (!first) {
                out.write(',');
            }
            first = false;
            this.printString(out, String.valueOf(e.getKey()));
            out.write(':');
            this.print(out, e.getValue());
        }
        out.write('}');
    }

    protected void printCollection(Writer out, Collection c) throws IOException, EternaException {
        this.printIterator(out, c.iterator());
    }

    protected void printIterator(Writer out, Iterator itr) throws IOException, EternaException {
        out.write('[');
        boolean first = true;
        while (itr.hasNext()) {
            if (!first) {
                out.write(',');
            }
            first = false;
            this.print(out, itr.next());
        }
        out.write(']');
    }

    protected void printEnumeration(Writer out, Enumeration e) throws IOException, EternaException {
        out.write('[');
        boolean first = true;
        while (e.hasMoreElements()) {
            if (!first) {
                out.write(',');
            }
            first = false;
            this.print(out, e.nextElement());
        }
        out.write(']');
    }

    protected void printArray(Writer out, Object arr) throws IOException, EternaException {
        out.write('[');
        int len = Array.getLength(arr);
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                out.write(',');
            }
            this.print(out, Array.get(arr, i));
        }
        out.write(']');
    }

    /** The rows of the iterator as a JSON array of objects. */
    protected void printResultIterator(Writer out, ResultIterator ritr)
            throws IOException, EternaException, SQLException {
        out.write('[');
        boolean first = true;
        while (ritr.hasNextRow()) {
            if (!first) {
                out.write(',');
            }
            first = false;
            this.printResultRow(out, ritr.nextRow(), true);
        }
        out.write(']');
    }

    /** The row's valid columns as "name":value pairs (wrapped in {} when wrapper). */
    public void printResultRow(Writer out, ResultRow row, boolean wrapper)
            throws IOException, EternaException, SQLException {
        if (wrapper) {
            out.write('{');
        }
        ResultMetaData rmd = row.getResultIterator().getMetaData();
        int count = rmd.getColumnCount();
        boolean first = true;
        for (int i = 1; i <= count; i++) {
            if (!rmd.getColumnReader(i).isValid()) {
                continue;
            }
            if (!first) {
                out.write(',');
            }
            first = false;
            this.printString(out, rmd.getColumnName(i));
            out.write(':');
            this.print(out, row.getSmartValue(i));
        }
        if (wrapper) {
            out.write('}');
        }
    }

    /** A bean's readable properties (not "class") as a JSON object. */
    protected void printBean(Writer out, Object bean) throws IOException, EternaException {
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(bean.getClass(), Object.class);
        } catch (Exception ex) {
            throw new EternaException("Can't read bean [" + bean.getClass().getName() + "].", ex);
        }
        out.write('{');
        boolean first = true;
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            Method getter = pd.getReadMethod();
            if (getter == null || getter.getParameterTypes().length > 0) {
                continue;
            }
            Object v;
            try {
                getter.setAccessible(true);
                v = getter.invoke(bean);
            } catch (Exception ex) {
                throw new EternaException("Can't read property [" + pd.getName() + "] of ["
                        + bean.getClass().getName() + "].", ex);
            }
            if (!first) {
                out.write(',');
            }
            first = false;
            this.printString(out, pd.getName());
            out.write(':');
            this.print(out, v);
        }
        out.write('}');
    }

    @Override
    public void printObjectBegin(Writer out) throws IOException {
        out.write('{');
    }

    @Override
    public void printObjectEnd(Writer out) throws IOException {
        out.write('}');
    }

    private void pairKey(Writer out, String key, boolean first) throws IOException, EternaException {
        if (!first) {
            out.write(',');
        }
        this.printString(out, key);
        out.write(':');
    }

    @Override
    public void printPair(Writer out, String key, Object value, boolean first) throws IOException, EternaException {
        this.pairKey(out, key, first);
        this.print(out, value);
    }

    @Override
    public void printPair(Writer out, String key, String value, boolean first) throws IOException, EternaException {
        this.pairKey(out, key, first);
        this.printString(out, value);
    }

    @Override
    public void printPair(Writer out, String key, int value, boolean first) throws IOException, EternaException {
        this.pairKey(out, key, first);
        out.write(Integer.toString(value));
    }

    @Override
    public void printPair(Writer out, String key, long value, boolean first) throws IOException, EternaException {
        this.pairKey(out, key, first);
        out.write(Long.toString(value));
    }

    @Override
    public void printPair(Writer out, String key, double value, boolean first) throws IOException, EternaException {
        this.pairKey(out, key, first);
        this.printNumber(out, Double.valueOf(value));
    }

    @Override
    public void printPair(Writer out, String key, boolean value, boolean first) throws IOException, EternaException {
        this.pairKey(out, key, first);
        out.write(value ? "true" : "false");
    }
}
