// Stand-in for Eterna (self.micromagic), which no registry serves: text/number to Integer (text like "12" or "12.0"; a Boolean gives 1/0).
package self.micromagic.util.converter;

public class IntegerConverter extends ObjectConverter {

    /** The int value; null or empty gives 0; text that isn't a number throws NumberFormatException. */
    public static int toInt(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        if (value instanceof String[]) {
            String[] arr = (String[]) value;
            return arr.length == 0 ? 0 : toInt(arr[0]);
        }
        String s = value.toString().trim();
        if (s.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return (int) Double.parseDouble(s);
        }
    }

    public Object convert(String value) {
        if (this.isNull(value)) {
            return this.nullValue();
        }
        return Integer.valueOf(toInt(value));
    }

    protected Object convertObject(Object value) {
        return Integer.valueOf(toInt(value));
    }

    protected Object nullValue() {
        return this.emptyToNull ? null : Integer.valueOf(0);
    }

}
