// Stand-in for Eterna (self.micromagic), which no registry serves: finds the converter for a target type (boxed/primitive numbers, boolean, char, String, dates, Locale, Map).
package self.micromagic.util.converter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ConverterFinder {

    private static final Map<Class<?>, ValueConverter> SHARED = new HashMap<Class<?>, ValueConverter>();

    private ConverterFinder() {
    }

    /**
     * The converter for type, or null when there is none.
     * With needNew a fresh instance is returned (its settings can be changed freely),
     * else a shared one. Converters for primitive types give the type's default for null.
     */
    public static ValueConverter findConverter(Class<?> type, boolean needNew) {
        if (type == null) {
            return null;
        }
        if (!needNew) {
            synchronized (SHARED) {
                if (SHARED.containsKey(type)) {
                    return SHARED.get(type);
                }
                ValueConverter r = create(type);
                SHARED.put(type, r);
                return r;
            }
        }
        return create(type);
    }

    private static ValueConverter create(Class<?> type) {
        ObjectConverter r;
        if (type == Boolean.class || type == boolean.class) {
            r = new BooleanConverter();
        } else if (type == Integer.class || type == int.class) {
            r = new IntegerConverter();
        } else if (type == Long.class || type == long.class || type == Short.class || type == short.class
                || type == Byte.class || type == byte.class || type == Double.class || type == double.class
                || type == Float.class || type == float.class || type == BigDecimal.class
                || type == BigInteger.class || type == Number.class) {
            r = new NumberConverter(type);
        } else if (type == Character.class || type == char.class) {
            r = new CharConverter();
        } else if (type == String.class) {
            r = new StringConverter();
        } else if (type == Date.class) {
            r = new UtilDateConverter();
        } else if (type == java.sql.Date.class || type == java.sql.Timestamp.class || type == java.sql.Time.class) {
            r = new SqlDateConverter(type);
        } else if (type == Locale.class) {
            r = new LocaleConverter();
        } else if (Map.class.isAssignableFrom(type) && type.isAssignableFrom(java.util.LinkedHashMap.class)) {
            r = new MapConverter();
        } else {
            return null;
        }
        if (type.isPrimitive()) {
            r.setEmptyToNull(false);
        }
        return r;
    }

    private static class StringConverter extends ObjectConverter {
        protected Object convertObject(Object value) {
            return value.toString();
        }
            }

    private static class CharConverter extends ObjectConverter {
        public Object convert(String value) {
            if (value == null || value.length() == 0) {
                return this.nullValue();
            }
            return Character.valueOf(value.charAt(0));
        }

        protected Object convertObject(Object value) {
            return value instanceof Character ? value : this.convert(value.toString());
        }

        protected Object nullValue() {
            return this.emptyToNull ? null : Character.valueOf((char) 0);
        }
            }

    private static class NumberConverter extends ObjectConverter {
        private final Class<?> type;

        NumberConverter(Class<?> type) {
            this.type = type;
        }

        public Object convert(String value) {
            if (this.isNull(value)) {
                return this.nullValue();
            }
            return this.make(new BigDecimal(value.trim()));
        }

        protected Object convertObject(Object value) {
            if (value instanceof Number) {
                return this.make(value instanceof BigDecimal ? (BigDecimal) value
                        : new BigDecimal(value.toString()));
            }
            if (value instanceof Boolean) {
                return this.make(((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO);
            }
            if (value instanceof Date) {
                return this.make(BigDecimal.valueOf(((Date) value).getTime()));
            }
            return this.convert(value.toString());
        }

        protected Object nullValue() {
            return this.emptyToNull ? null : this.make(BigDecimal.ZERO);
        }

        private Object make(BigDecimal d) {
            Class<?> t = this.type;
            if (t == Long.class || t == long.class) {
                return Long.valueOf(d.longValue());
            } else if (t == Short.class || t == short.class) {
                return Short.valueOf(d.shortValue());
            } else if (t == Byte.class || t == byte.class) {
                return Byte.valueOf(d.byteValue());
            } else if (t == Double.class || t == double.class) {
                return Double.valueOf(d.doubleValue());
            } else if (t == Float.class || t == float.class) {
                return Float.valueOf(d.floatValue());
            } else if (t == BigInteger.class) {
                return d.toBigInteger();
            }
            return d;
        }
            }

    private static class SqlDateConverter extends UtilDateConverter {
        private final Class<?> type;

        SqlDateConverter(Class<?> type) {
            this.type = type;
        }

        public Object convert(String value) {
            return this.wrap((Date) super.convert(value));
        }

        protected Object convertObject(Object value) {
            return this.wrap((Date) super.convertObject(value));
        }

        private Object wrap(Date d) {
            if (d == null) {
                return null;
            }
            if (this.type == java.sql.Timestamp.class) {
                return new java.sql.Timestamp(d.getTime());
            } else if (this.type == java.sql.Time.class) {
                return new java.sql.Time(d.getTime());
            }
            return new java.sql.Date(d.getTime());
        }
            }

}
