// Stand-in for Eterna (self.micromagic), which no registry serves: the data type ids/names of entity items and params.
package self.micromagic.eterna.share;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Type ids. The low 8 bits are the pure type, higher bits may carry flags
 * (getPureType masks them off). -1 means "no type set".
 */
public class TypeManager {

    public static final int TYPE_NONE = -1;
    public static final int TYPE_IGNORE = 0;
    public static final int TYPE_STRING = 1;
    public static final int TYPE_INTEGER = 2;
    public static final int TYPE_DOUBLE = 3;
    public static final int TYPE_BYTES = 4;
    public static final int TYPE_BOOLEAN = 5;
    public static final int TYPE_DATE = 6;
    public static final int TYPE_TIMESTAMP = 7;
    public static final int TYPE_LONG = 8;
    public static final int TYPE_TIME = 9;
    public static final int TYPE_SHORT = 10;
    public static final int TYPE_BYTE = 11;
    public static final int TYPE_FLOAT = 12;
    public static final int TYPE_OBJECT = 13;
    public static final int TYPE_BIGSTRING = 14;
    public static final int TYPE_STREAM = 15;
    public static final int TYPE_READER = 16;
    public static final int TYPE_DECIMAL = 17;
    public static final int TYPE_BLOB = 18;
    public static final int TYPE_CLOB = 19;

    public static final int PURE_TYPE_MASK = 0xff;

    private static final String[] NAMES = {
        "ignore", "String", "int", "double", "Bytes", "boolean", "Date", "Datetime", "long", "Time",
        "short", "byte", "float", "Object", "BigString", "Stream", "Reader", "Decimal", "Blob", "Clob"
    };

    private static final Class<?>[] CLASSES = {
        Object.class, String.class, Integer.class, Double.class, byte[].class, Boolean.class,
        java.sql.Date.class, java.sql.Timestamp.class, Long.class, java.sql.Time.class, Short.class,
        Byte.class, Float.class, Object.class, String.class, java.io.InputStream.class, java.io.Reader.class,
        BigDecimal.class, java.sql.Blob.class, java.sql.Clob.class
    };

    private static final Map<String, Integer> IDS = new HashMap<String, Integer>();

    static {
        for (int i = 0; i < NAMES.length; i++) {
            IDS.put(NAMES[i].toLowerCase(Locale.ENGLISH), i);
        }
        IDS.put("none", TYPE_NONE);
        IDS.put("integer", TYPE_INTEGER);
        IDS.put("timestamp", TYPE_TIMESTAMP);
        IDS.put("bigdecimal", TYPE_DECIMAL);
        IDS.put("number", TYPE_DECIMAL);
        IDS.put("bytearray", TYPE_BYTES);
    }

    /** The type id of a name (case-insensitive), -1 for an unknown name. */
    public static int getTypeId(String name) {
        if (name == null) {
            return TYPE_NONE;
        }
        Integer id = IDS.get(name.trim().toLowerCase(Locale.ENGLISH));
        return id == null ? TYPE_NONE : id.intValue();
    }

    /** The name of a type id (flags ignored), "none" when unknown. */
    public static String getTypeName(int id) {
        int pure = getPureType(id);
        return pure >= 0 && pure < NAMES.length ? NAMES[pure] : "none";
    }

    public static int getPureType(int id) {
        return id < 0 ? TYPE_NONE : id & PURE_TYPE_MASK;
    }

    public static String getPureTypeName(int id) {
        return getTypeName(getPureType(id));
    }

    public static boolean isDate(int id) {
        int pure = getPureType(id);
        return pure == TYPE_DATE || pure == TYPE_TIMESTAMP || pure == TYPE_TIME;
    }

    /** The Java class values of this type take. */
    public static Class<?> getTypeClass(int id) {
        int pure = getPureType(id);
        return pure >= 0 && pure < CLASSES.length ? CLASSES[pure] : Object.class;
    }

    /** Converts a text to a value of a simple type (string, numbers, boolean); other types keep the text. */
    public static Object convert(String value, int id) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        switch (getPureType(id)) {
            case TYPE_INTEGER:
                return Integer.valueOf(v);
            case TYPE_LONG:
                return Long.valueOf(v);
            case TYPE_SHORT:
                return Short.valueOf(v);
            case TYPE_BYTE:
                return Byte.valueOf(v);
            case TYPE_DOUBLE:
                return Double.valueOf(v);
            case TYPE_FLOAT:
                return Float.valueOf(v);
            case TYPE_DECIMAL:
                return new BigDecimal(v);
            case TYPE_BOOLEAN:
                return Boolean.valueOf("true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v));
            default:
                return value;
        }
    }
}
