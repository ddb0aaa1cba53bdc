// Stand-in for Eterna (self.micromagic), which no registry serves: values cached per Class, held weakly so unloaded classes drop out.
package self.micromagic.cg;

import java.util.Map;
import java.util.WeakHashMap;

public class ClassKeyCache {

    private final Map<Class<?>, Object> cache = new WeakHashMap<Class<?>, Object>();

    private ClassKeyCache() {
    }

    /** A new, empty cache. */
    public static ClassKeyCache getInstance() {
        return new ClassKeyCache();
    }

    public synchronized Object getProperty(Class<?> key) {
        return this.cache.get(key);
    }

    public synchronized void setProperty(Class<?> key, Object value) {
        this.cache.put(key, value);
    }

}
