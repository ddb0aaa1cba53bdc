// Stand-in for Eterna (self.micromagic), which no registry serves: a Map view over a ValueContainer (request attributes, session attributes, a result row, custom containers).
package self.micromagic.util.container;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import self.micromagic.eterna.dao.ResultRow;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ValueContainerMap extends AbstractMap {

    private final ValueContainer vContainer;
    private boolean loadOldValue = true;
    private boolean keepEntry = true;

    protected ValueContainerMap(ValueContainer vContainer) {
        this.vContainer = vContainer;
    }

    public static ValueContainerMap create(ValueContainer vContainer) {
        return vContainer == null ? null : new ValueContainerMap(vContainer);
    }

    public static ValueContainerMap createRequestAttributeMap(HttpServletRequest request) {
        return new ValueContainerMap(new RequestAttributeContainer(request));
    }

    /** The session is created only when a value is put. */
    public static ValueContainerMap createSessionAttributeMap(HttpServletRequest request) {
        return new ValueContainerMap(new SessionAttributeContainer(request));
    }

    /** A read-only map of the row's columns (name to value). */
    public static ValueContainerMap createResultRowMap(ResultRow row) {
        return new ValueContainerMap(new ResultRowContainer(row));
    }

    /** Whether put/remove first read the old value to return it (false returns null). */
    public void setLoadOldValue(boolean loadOldValue) {
        this.loadOldValue = loadOldValue;
    }

    /** Kept for callers; entries are always read through to the container. */
    public void setKeepEntry(boolean keepEntry) {
        this.keepEntry = keepEntry;
    }

    public Object get(Object key) {
        return this.vContainer.getValue(key);
    }

    public boolean containsKey(Object key) {
        return this.vContainer.containsKey(key);
    }

    public Object put(Object key, Object value) {
        Object old = this.loadOldValue ? this.vContainer.getValue(key) : null;
        this.vContainer.setValue(key, value);
        return old;
    }

    public Object remove(Object key) {
        Object old = this.loadOldValue ? this.vContainer.getValue(key) : null;
        this.vContainer.removeValue(key);
        return old;
    }

    public Set entrySet() {
        final List<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>();
        Object[] pairs = this.vContainer.getKeyValuePairs();
        if (pairs != null) {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                entries.add(new SimpleEntry<String, Object>(String.valueOf(pairs[i]), pairs[i + 1]));
            }
        } else {
            Enumeration<?> keys = this.vContainer.getKeys();
            while (keys != null && keys.hasMoreElements()) {
                Object k = keys.nextElement();
                entries.add(new SimpleEntry<String, Object>(String.valueOf(k), this.vContainer.getValue(k)));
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

    private static class RequestAttributeContainer implements ValueContainer {
        private final HttpServletRequest request;

        RequestAttributeContainer(HttpServletRequest request) {
            this.request = request;
        }

        public Object getValue(Object key) {
            return this.request.getAttribute(String.valueOf(key));
        }

        public boolean containsKey(Object key) {
            return this.getValue(key) != null;
        }

        public void setValue(Object key, Object value) {
            this.request.setAttribute(String.valueOf(key), value);
        }

        public void removeValue(Object key) {
            this.request.removeAttribute(String.valueOf(key));
        }

        public Enumeration getKeys() {
            return this.request.getAttributeNames();
        }

        public Object[] getKeyValuePairs() {
            return null;
        }
    }

    private static class SessionAttributeContainer implements ValueContainer {
        private final HttpServletRequest request;

        SessionAttributeContainer(HttpServletRequest request) {
            this.request = request;
        }

        public Object getValue(Object key) {
            HttpSession s = this.request.getSession(false);
            return s == null ? null : s.getAttribute(String.valueOf(key));
        }

        public boolean containsKey(Object key) {
            return this.getValue(key) != null;
        }

        public void setValue(Object key, Object value) {
            this.request.getSession(true).setAttribute(String.valueOf(key), value);
        }

        public void removeValue(Object key) {
            HttpSession s = this.request.getSession(false);
            if (s != null) {
                s.removeAttribute(String.valueOf(key));
            }
        }

        public Enumeration getKeys() {
            HttpSession s = this.request.getSession(false);
            return s == null ? Collections.emptyEnumeration() : s.getAttributeNames();
        }

        public Object[] getKeyValuePairs() {
            return null;
        }
    }

    private static class ResultRowContainer implements ValueContainer {
        private final ResultRow row;

        ResultRowContainer(ResultRow row) {
            this.row = row;
        }

        public Object getValue(Object key) {
            try {
                return this.row.getObject(String.valueOf(key));
            } catch (Exception ex) {
                return null;
            }
        }

        public boolean containsKey(Object key) {
            try {
                this.row.getObject(String.valueOf(key));
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        public void setValue(Object key, Object value) {
            throw new UnsupportedOperationException("A result row is read only.");
        }

        public void removeValue(Object key) {
            throw new UnsupportedOperationException("A result row is read only.");
        }

        public Enumeration getKeys() {
            return null;
        }

        public Object[] getKeyValuePairs() {
            try {
                int count = this.row.getResultMetaData().getColumnCount();
                Object[] r = new Object[count * 2];
                for (int i = 1; i <= count; i++) {
                    r[i * 2 - 2] = this.row.getResultMetaData().getColumnName(i);
                    r[i * 2 - 1] = this.row.getObject(i);
                }
                return r;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

}
