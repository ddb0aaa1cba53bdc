// Stand-in for Eterna (self.micromagic), which no registry serves: the properties (CellDescriptors) of a bean class, found from public getters/setters and public fields.
package self.micromagic.cg;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BeanDescriptor {

    private final Class<?> beanType;
    private final Map<String, CellDescriptor> cells;

    BeanDescriptor(Class<?> beanType) {
        this.beanType = beanType;
        Map<String, Member> readers = new LinkedHashMap<String, Member>();
        Map<String, Member> writers = new LinkedHashMap<String, Member>();
        Map<String, Class<?>> types = new LinkedHashMap<String, Class<?>>();
        for (Field f : beanType.getFields()) {
            int mod = f.getModifiers();
            if (!Modifier.isStatic(mod)) {
                readers.put(f.getName(), f);
                types.put(f.getName(), f.getType());
                if (!Modifier.isFinal(mod)) {
                    writers.put(f.getName(), f);
                }
            }
        }
        for (Method m : beanType.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class || m.isBridge()) {
                continue;
            }
            String n = m.getName();
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 0 && m.getReturnType() != void.class) {
                String prop = null;
                if (n.startsWith("get") && n.length() > 3) {
                    prop = decapitalize(n.substring(3));
                } else if (n.startsWith("is") && n.length() > 2 && m.getReturnType() == boolean.class) {
                    prop = decapitalize(n.substring(2));
                }
                if (prop != null) {
                    readers.put(prop, m);
                    types.put(prop, m.getReturnType());
                }
            }
        }
        for (Method m : beanType.getMethods()) {
            String n = m.getName();
            if (Modifier.isStatic(m.getModifiers()) || !n.startsWith("set") || n.length() <= 3
                    || m.getParameterTypes().length != 1 || m.isBridge()) {
                continue;
            }
            String prop = decapitalize(n.substring(3));
            Class<?> t = types.get(prop);
            Class<?> p = m.getParameterTypes()[0];
            if (t == null) {
                types.put(prop, p);
                writers.put(prop, m);
            } else if (t == p || !writers.containsKey(prop)) {
                // a setter of the getter's type wins; another one is kept only while there is none
                writers.put(prop, m);
            }
        }
        Map<String, CellDescriptor> tmp = new LinkedHashMap<String, CellDescriptor>();
        for (Map.Entry<String, Class<?>> e : types.entrySet()) {
            String prop = e.getKey();
            Member w = writers.get(prop);
            if (w instanceof Method && ((Method) w).getParameterTypes()[0] != e.getValue()
                    && readers.containsKey(prop)) {
                w = null;
            }
            tmp.put(prop, new CellDescriptor(prop, e.getValue(), readers.get(prop), w));
        }
        this.cells = Collections.unmodifiableMap(tmp);
    }

    static String decapitalize(String name) {
        if (name.length() > 1 && Character.isUpperCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    public Class<?> getBeanType() {
        return this.beanType;
    }

    /** The property's descriptor, or null when there is no such property. */
    public CellDescriptor getCell(String name) {
        return this.cells.get(name);
    }

    public Collection<CellDescriptor> getCells() {
        return this.cells.values();
    }

    /** A new bean from the public no-argument constructor. */
    public Object createBean() {
        try {
            Constructor<?> c = this.beanType.getConstructor();
            return c.newInstance();
        } catch (java.lang.reflect.InvocationTargetException ex) {
            throw BeanTool.wrap(ex.getTargetException());
        } catch (Exception ex) {
            throw new IllegalStateException("Can't create bean [" + this.beanType.getName() + "].", ex);
        }
    }

}
