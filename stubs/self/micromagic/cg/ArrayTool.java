// Stand-in for Eterna (self.micromagic), which no registry serves: array helpers: boxing primitive arrays and converting arrays/collections to typed arrays.
package self.micromagic.cg;

import java.lang.reflect.Array;
import java.util.Collection;

import self.micromagic.util.converter.ValueConverter;

public class ArrayTool {

    private ArrayTool() {
    }

    /**
     * Turns a primitive array (of the given number of dimensions) into the same array of wrappers,
     * e.g. int[] into Integer[], int[][] (level 2) into Integer[][]; other values are returned as they are.
     */
    public static Object wrapPrimitiveArray(int level, Object array) {
        if (array == null || !array.getClass().isArray()) {
            return array;
        }
        int len = Array.getLength(array);
        Class<?> comp = array.getClass().getComponentType();
        if (level <= 1) {
            if (!comp.isPrimitive()) {
                return array;
            }
            Object[] r = (Object[]) Array.newInstance(wrapType(comp), len);
            for (int i = 0; i < len; i++) {
                r[i] = Array.get(array, i);
            }
            return r;
        }
        Object first = null;
        Object[] items = new Object[len];
        for (int i = 0; i < len; i++) {
            items[i] = wrapPrimitiveArray(level - 1, Array.get(array, i));
            if (first == null) {
                first = items[i];
            }
        }
        Class<?> itemType = first == null ? Object[].class : first.getClass();
        Object[] r = (Object[]) Array.newInstance(itemType, len);
        System.arraycopy(items, 0, r, 0, len);
        return r;
    }

    /**
     * Converts value (an array, a collection or a single value) into an array with arrayLevel dimensions
     * whose cells are of cellType, converting each cell with converter (null: cells must already fit).
     * With needThrow a cell that can't be converted throws, else it becomes null.
     */
    public static Object convertArray(int arrayLevel, Class<?> cellType, Object value,
            ValueConverter converter, boolean needThrow) {
        if (value == null) {
            return null;
        }
        Object[] items;
        if (value instanceof Collection) {
            items = ((Collection<?>) value).toArray();
        } else if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            items = new Object[len];
            for (int i = 0; i < len; i++) {
                items[i] = Array.get(value, i);
            }
        } else {
            items = new Object[] {value};
        }
        Class<?> itemType = cellType;
        for (int i = 1; i < arrayLevel; i++) {
            itemType = Array.newInstance(itemType, 0).getClass();
        }
        Object r = Array.newInstance(itemType, items.length);
        for (int i = 0; i < items.length; i++) {
            Object item = items[i];
            try {
                if (arrayLevel > 1) {
                    item = convertArray(arrayLevel - 1, cellType, item, converter, needThrow);
                } else if (item != null && !wrapType(cellType).isInstance(item)) {
                    if (converter == null) {
                        throw new IllegalArgumentException("Can't convert [" + item.getClass().getName()
                                + "] to [" + cellType.getName() + "].");
                    }
                    item = converter.convert(item);
                } else if (item == null && cellType.isPrimitive() && converter != null) {
                    item = converter.convert((Object) null);
                }
                if (item != null || !cellType.isPrimitive() || arrayLevel > 1) {
                    Array.set(r, i, item);
                }
            } catch (RuntimeException ex) {
                if (needThrow) {
                    throw ex;
                }
            }
        }
        return r;
    }

    static Class<?> wrapType(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == char.class) {
            return Character.class;
        }
        return Void.class;
    }

}
