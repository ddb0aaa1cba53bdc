// Stand-in for Eterna (self.micromagic), which no registry serves: bean helpers: tells bean classes apart and gives (cached) descriptors and Map views of beans.
package self.micromagic.cg;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;

public class BeanTool {

    private static final Map<Class<?>, BeanDescriptor> DESCRIPTORS = new WeakHashMap<Class<?>, BeanDescriptor>();

    private BeanTool() {
    }

    /**
     * A bean class here: a public, non-abstract class outside java.* / javax.*, not an array, enum,
     * Map, Collection or primitive, with at least one public getter, setter or field.
     */
    public static boolean checkBean(Class<?> type) {
        if (type == null || type.isPrimitive() || type.isArray() || type.isEnum() || type.isInterface()
                || Modifier.isAbstract(type.getModifiers()) || !Modifier.isPublic(type.getModifiers())
                || Map.class.isAssignableFrom(type) || Iterable.class.isAssignableFrom(type)) {
            return false;
        }
        String name = type.getName();
        if (name.startsWith("java.") || name.startsWith("javax.")) {
            return false;
        }
        return !getBeanDescriptor(type).getCells().isEmpty();
    }

    public static BeanDescriptor getBeanDescriptor(Class<?> type) {
        synchronized (DESCRIPTORS) {
            BeanDescriptor r = DESCRIPTORS.get(type);
            if (r == null) {
                r = new BeanDescriptor(type);
                DESCRIPTORS.put(type, r);
            }
            return r;
        }
    }

    /** A Map view of the bean (keys are the property names). */
    public static BeanMap getBeanMap(Object bean) {
        return new BeanMap(getBeanDescriptor(bean.getClass()), bean, "");
    }

    public static BeanMap getBeanMap(Object bean, String prefix) {
        return new BeanMap(getBeanDescriptor(bean.getClass()), bean, prefix);
    }

    /** A Map view for a bean of the type not created yet (it is created on the first write or getBean). */
    public static BeanMap getBeanMap(Class<?> type, String prefix) {
        return new BeanMap(getBeanDescriptor(type), null, prefix);
    }

    static RuntimeException wrap(Throwable ex) {
        if (ex instanceof RuntimeException) {
            return (RuntimeException) ex;
        }
        if (ex instanceof Error) {
            throw (Error) ex;
        }
        return new IllegalStateException(ex);
    }

}
