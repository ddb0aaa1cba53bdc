// Stand-in for Eterna (self.micromagic), which no registry serves: the request parameters (name to String[]) as a Map; with parseValue a one-item array reads as its only String.
package self.micromagic.util.container;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class RequestParameterMap extends AbstractMap<String, Object> {

    private final Map<String, Object> params;
    private final boolean readOnly;
    private boolean parseValue;

    private RequestParameterMap(Map<?, ?> params, boolean readOnly) {
        this.params = new LinkedHashMap<String, Object>();
        if (params != null) {
            for (Map.Entry<?, ?> e : params.entrySet()) {
                this.params.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        this.readOnly = readOnly;
    }

    public static RequestParameterMap create(HttpServletRequest request, boolean readOnly) {
        return new RequestParameterMap(request.getParameterMap(), readOnly);
    }

    public static RequestParameterMap create(Map<?, ?> params, boolean readOnly) {
        return new RequestParameterMap(params, readOnly);
    }

    /** The first item of a String[] (or of any array/collection); other values as they are. */
    public static Object getFirstParam(Object value) {
        if (value instanceof String[]) {
            String[] arr = (String[]) value;
            return arr.length == 0 ? null : arr[0];
        }
        if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;
            return arr.length == 0 ? null : arr[0];
        }
        if (value instanceof java.util.Collection) {
            java.util.Iterator<?> itr = ((java.util.Collection<?>) value).iterator();
            return itr.hasNext() ? itr.next() : null;
        }
        return value;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /** When true, get() of a one-item String[] gives the String. */
    public void setParseValue(boolean parseValue) {
        this.parseValue = parseValue;
    }

    public Object get(Object key) {
        return this.parse(this.params.get(key));
    }

    private Object parse(Object value) {
        if (this.parseValue && value instanceof String[] && ((String[]) value).length == 1) {
            return ((String[]) value)[0];
        }
        return value;
    }

    public boolean containsKey(Object key) {
        return this.params.containsKey(key);
    }

    public Object put(String key, Object value) {
        this.checkWrite();
        return this.parse(this.params.put(key, value));
    }

    public Object remove(Object key) {
        this.checkWrite();
        return this.parse(this.params.remove(key));
    }

    public void clear() {
        this.checkWrite();
        this.params.clear();
    }

    private void checkWrite() {
        if (this.readOnly) {
            throw new UnsupportedOperationException("The parameter map is read only.");
        }
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        Map<String, Object> tmp = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : this.params.entrySet()) {
            tmp.put(e.getKey(), this.parse(e.getValue()));
        }
        return java.util.Collections.unmodifiableMap(tmp).entrySet();
    }

}
