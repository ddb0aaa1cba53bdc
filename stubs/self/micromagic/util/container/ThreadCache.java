// Stand-in for Eterna (self.micromagic), which no registry serves: named values kept per thread; clearAllProperties empties every thread's cache.
package self.micromagic.util.container;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

    private static volatile int generation;

    private static final ThreadLocal<ThreadCache> CACHES = new ThreadLocal<ThreadCache>() {
        protected ThreadCache initialValue() {
            return new ThreadCache();
        }
    };

    private final Map<String, Object> props = new HashMap<String, Object>();
    private int myGeneration = generation;

    private ThreadCache() {
    }

    /** The cache of the current thread. */
    public static ThreadCache getInstance() {
        ThreadCache c = CACHES.get();
        c.check();
        return c;
    }

    /** Empties the caches of all threads (each thread notices on its next access). */
    public static synchronized void clearAllProperties() {
        generation++;
    }

    private void check() {
        if (this.myGeneration != generation) {
            this.props.clear();
            this.myGeneration = generation;
        }
    }

    public Object getProperty(String name) {
        this.check();
        return this.props.get(name);
    }

    public void setProperty(String name, Object value) {
        this.check();
        this.props.put(name, value);
    }

    public void removeProperty(String name) {
        this.check();
        this.props.remove(name);
    }

}
