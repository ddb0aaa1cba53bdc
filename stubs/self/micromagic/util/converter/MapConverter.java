// Stand-in for Eterna (self.micromagic), which no registry serves: text like "k1=v1;k2=v2" (delimiters settable) to a Map; a Map is kept.
package self.micromagic.util.converter;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapConverter extends ObjectConverter {

    private String itemDelimiter = ";";
    private char kvDelimiter = '=';

    /** The characters that separate items (any one of them). */
    public void setItemDelimiter(String itemDelimiter) {
        this.itemDelimiter = itemDelimiter;
    }

    public void setKvDelimiter(char kvDelimiter) {
        this.kvDelimiter = kvDelimiter;
    }

    public Map<String, Object> convertToMap(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            Map<String, Object> r = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                r.put(String.valueOf(e.getKey()), e.getValue());
            }
            return r;
        }
        return this.convertToMap(value.toString());
    }

    public Map<String, Object> convertToMap(String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        for (String item : self.micromagic.util.StringTool.separateString(value, this.itemDelimiter, true)) {
            int index = item.indexOf(this.kvDelimiter);
            if (index == -1) {
                r.put(item, "");
            } else {
                r.put(item.substring(0, index).trim(), item.substring(index + 1).trim());
            }
        }
        return r;
    }

    public Object convert(String value) {
        return this.convertToMap(value);
    }

    protected Object convertObject(Object value) {
        return this.convertToMap(value);
    }

}
