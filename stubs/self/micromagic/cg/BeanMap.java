// Stand-in for Eterna (self.micromagic), which no registry serves: a Map view of a bean's properties (keys are prefix + property name); reads and writes go through reflection.
package self.micromagic.cg;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import self.micromagic.cg.proxy.BeanPropertyWriter;
import self.micromagic.eterna.dao.ResultMetaData;
import self.micromagic.eterna.dao.ResultRow;

public class BeanMap extends AbstractMap<String, Object> {

    private final BeanDescriptor descriptor;
    private final String prefix;
    private Object bean;
    private boolean bean2Map;

    BeanMap(BeanDescriptor descriptor, Object bean, String prefix) {
        this.descriptor = descriptor;
        this.bean = bean;
        this.prefix = prefix == null ? "" : prefix;
    }

    /** The bean (created from the no-argument constructor when there is none yet). */
    public Object getBean() {
        if (this.bean == null) {
            this.bean = this.descriptor.createBean();
        }
        return this.bean;
    }

    /** Starts over with a new bean. */
    public Object createBean() {
        this.bean = this.descriptor.createBean();
        return this.bean;
    }

    /** When true, property values that are beans are read as BeanMaps. */
    public void setBean2Map(boolean bean2Map) {
        this.bean2Map = bean2Map;
    }

    /** The property a key leads to, or null. */
    public CellAccessInfo getCellAccessInfo(String key) {
        CellDescriptor cd = this.getCell(key);
        return cd == null ? null : new CellAccessInfo(cd);
    }

    private CellDescriptor getCell(Object key) {
        if (key == null) {
            return null;
        }
        String k = key.toString();
        if (!k.startsWith(this.prefix)) {
            return null;
        }
        return this.descriptor.getCell(k.substring(this.prefix.length()));
    }

    public Object get(Object key) {
        CellDescriptor cd = this.getCell(key);
        if (cd == null || this.bean == null) {
            return null;
        }
        return this.wrap(cd.readValue(this.bean));
    }

    private Object wrap(Object value) {
        if (this.bean2Map && value != null && BeanTool.checkBean(value.getClass())) {
            BeanMap r = BeanTool.getBeanMap(value);
            r.setBean2Map(true);
            return r;
        }
        return value;
    }

    public boolean containsKey(Object key) {
        return this.getCell(key) != null;
    }

    /** Writes a property (unknown or read-only keys are ignored); returns the old value. */
    public Object put(String key, Object value) {
        CellDescriptor cd = this.getCell(key);
        if (cd == null || cd.getWriteProcesser() == null) {
            return null;
        }
        Object target = this.getBean();
        Object old = cd.isReadable() ? cd.readValue(target) : null;
        cd.getWriteProcesser().setBeanValue(cd, null, target, value, this.prefix, this, value, old);
        return old;
    }

    public Object remove(Object key) {
        return this.put(String.valueOf(key), null);
    }

    /** Writes every entry whose key names a writable property; returns how many were set. */
    public int setValues(Map<?, ?> values) {
        int count = 0;
        for (Map.Entry<?, ?> e : values.entrySet()) {
            CellDescriptor cd = this.getCell(e.getKey());
            BeanPropertyWriter w = cd == null ? null : cd.getWriteProcesser();
            if (w != null) {
                count += w.setBeanValue(cd, null, this.getBean(), e.getValue(), this.prefix, this, values, null);
            }
        }
        return count;
    }

    /** Writes the row's columns into the properties of the same name (case ignored). */
    public int setValues(ResultRow row) throws java.sql.SQLException {
        ResultMetaData meta = row.getResultMetaData();
        int columnCount = meta.getColumnCount();
        int count = 0;
        for (int i = 1; i <= columnCount; i++) {
            String column = meta.getColumnName(i);
            CellDescriptor cd = this.findCellIgnoreCase(column);
            BeanPropertyWriter w = cd == null ? null : cd.getWriteProcesser();
            if (w != null) {
                count += w.setBeanValue(cd, null, this.getBean(), row.getObject(i), this.prefix, this, row, null);
            }
        }
        return count;
    }

    private CellDescriptor findCellIgnoreCase(String name) {
        if (name == null) {
            return null;
        }
        CellDescriptor cd = this.descriptor.getCell(name);
        if (cd != null) {
            return cd;
        }
        String plain = name.replace("_", "");
        for (CellDescriptor one : this.descriptor.getCells()) {
            if (one.getName().equalsIgnoreCase(name) || one.getName().equalsIgnoreCase(plain)) {
                return one;
            }
        }
        return null;
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        final List<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>();
        for (CellDescriptor cd : this.descriptor.getCells()) {
            if (cd.isReadable()) {
                Object v = this.bean == null ? null : this.wrap(cd.readValue(this.bean));
                entries.add(new SimpleEntry<String, Object>(this.prefix + cd.getName(), v));
            }
        }
        return new AbstractSet<Map.Entry<String, Object>>() {
            public Iterator<Map.Entry<String, Object>> iterator() {
                return entries.iterator();
            }

            public int size() {
                return entries.size();
            }
        };
    }

}
