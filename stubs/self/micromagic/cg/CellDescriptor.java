// Stand-in for Eterna (self.micromagic), which no registry serves: one bean property: its name, type, reader (getter or public field) and a replaceable writer.
package self.micromagic.cg;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Map;

import self.micromagic.cg.proxy.BeanPropertyWriter;
import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.ValueConverter;

public class CellDescriptor {

    private final String name;
    private final Class<?> cellType;
    private final Member reader;
    private BeanPropertyWriter writeProcesser;

    CellDescriptor(String name, Class<?> cellType, Member reader, Member writer) {
        this.name = name;
        this.cellType = cellType;
        this.reader = reader;
        this.writeProcesser = writer == null ? null : new DefaultWriter(writer);
    }

    public String getName() {
        return this.name;
    }

    public Class<?> getCellType() {
        return this.cellType;
    }

    public boolean isReadable() {
        return this.reader != null;
    }

    /** The writer, or null for a read-only property. */
    public BeanPropertyWriter getWriteProcesser() {
        return this.writeProcesser;
    }

    public void setWriteProcesser(BeanPropertyWriter writeProcesser) {
        this.writeProcesser = writeProcesser;
    }

    /** Reads the property of bean (null when it can't be read). */
    public Object readValue(Object bean) {
        if (this.reader == null || bean == null) {
            return null;
        }
        try {
            if (this.reader instanceof Method) {
                return ((Method) this.reader).invoke(bean);
            }
            return ((Field) this.reader).get(bean);
        } catch (InvocationTargetException ex) {
            throw BeanTool.wrap(ex.getTargetException());
        } catch (IllegalAccessException ex) {
            throw BeanTool.wrap(ex);
        }
    }

    /** Converts a value to the property's type: kept when it fits, else a converter or a bean from a Map. */
    public Object convertValue(Object value) {
        Class<?> type = ArrayTool.wrapType(this.cellType);
        if (value == null) {
            if (this.cellType.isPrimitive()) {
                return ConverterFinder.findConverter(this.cellType, false).convert((Object) null);
            }
            return null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        ValueConverter converter = ConverterFinder.findConverter(this.cellType, false);
        if (converter != null) {
            return converter.convert(value);
        }
        if (this.cellType.isArray()) {
            Class<?> comp = this.cellType.getComponentType();
            return ArrayTool.convertArray(1, comp, value, ConverterFinder.findConverter(comp, false), true);
        }
        if (value instanceof Map && BeanTool.checkBean(this.cellType)) {
            BeanMap map = BeanTool.getBeanMap(this.cellType, "");
            map.setValues((Map<?, ?>) value);
            return map.getBean();
        }
        throw new IllegalArgumentException("Can't convert [" + value.getClass().getName() + "] to ["
                + this.cellType.getName() + "] for property [" + this.name + "].");
    }

    public String toString() {
        return "CellDescriptor[" + this.name + ":" + this.cellType.getName() + "]";
    }

    /** Writes through the setter (or public field), converting the value to the property's type. */
    private static class DefaultWriter implements BeanPropertyWriter {
        private final Member member;

        DefaultWriter(Member member) {
            this.member = member;
        }

        public Member getMember() {
            return this.member;
        }

        public int setBeanValue(CellDescriptor cd, int[] indexs, Object bean, Object value, String prefix,
                BeanMap beanMap, Object originObj, Object oldValue) {
            Object v = cd.convertValue(value);
            try {
                if (this.member instanceof Method) {
                    ((Method) this.member).invoke(bean, v);
                } else {
                    ((Field) this.member).set(bean, v);
                }
                return 1;
            } catch (InvocationTargetException ex) {
                throw BeanTool.wrap(ex.getTargetException());
            } catch (IllegalAccessException ex) {
                throw BeanTool.wrap(ex);
            }
        }
    }

}
