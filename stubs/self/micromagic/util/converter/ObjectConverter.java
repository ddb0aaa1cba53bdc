// Stand-in for Eterna (self.micromagic), which no registry serves: base converter: dispatches text to convert(String) (which returns the text itself here; subclasses override it).
package self.micromagic.util.converter;

import java.util.Collection;
import java.util.Iterator;

public class ObjectConverter implements ValueConverter {

    protected boolean emptyToNull = true;

    public ObjectConverter() {
    }

    public Object convert(Object value) {
        if (value == null) {
            return this.nullValue();
        }
        if (value instanceof String) {
            return this.convert((String) value);
        }
        if (value instanceof String[]) {
            String[] arr = (String[]) value;
            return this.convert(arr.length == 0 ? null : arr[0]);
        }
        if (value instanceof Collection) {
            Iterator<?> itr = ((Collection<?>) value).iterator();
            return this.convert(itr.hasNext() ? itr.next() : null);
        }
        return this.convertObject(value);
    }

    public Object convert(String value) {
        if (value == null || (this.emptyToNull && value.length() == 0)) {
            return this.nullValue();
        }
        return value;
    }

    /** Converts a value that is neither null nor text; the default keeps it. */
    protected Object convertObject(Object value) {
        return value;
    }

    /** The result for null or empty text. */
    protected Object nullValue() {
        return null;
    }

    /** True when the text counts as "no value". */
    protected boolean isNull(String value) {
        return value == null || (value.trim().length() == 0 && this.emptyToNull);
    }

    public boolean isEmptyToNull() {
        return this.emptyToNull;
    }

    public void setEmptyToNull(boolean emptyToNull) {
        this.emptyToNull = emptyToNull;
    }

}
