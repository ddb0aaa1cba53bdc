// Stand-in for Eterna (self.micromagic), which no registry serves: text/number to Boolean: "true", "1", "yes", "y", "on", "t" (any case) and non-zero numbers are true.
package self.micromagic.util.converter;

public class BooleanConverter extends ObjectConverter {

    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String[]) {
            String[] arr = (String[]) value;
            return arr.length > 0 && toBoolean(arr[0]);
        }
        return toBoolean(value.toString());
    }

    public static boolean toBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v)
                || "y".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v) || "t".equalsIgnoreCase(v);
    }

    public Object convert(String value) {
        if (this.isNull(value)) {
            return this.nullValue();
        }
        return Boolean.valueOf(toBoolean(value));
    }

    protected Object convertObject(Object value) {
        return Boolean.valueOf(toBoolean(value));
    }

    protected Object nullValue() {
        return this.emptyToNull ? null : Boolean.FALSE;
    }

}
