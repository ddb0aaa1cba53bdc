// Stand-in for Eterna (self.micromagic), which no registry serves: a class loader that keeps caches tied to its lifetime.
package self.micromagic.cg;

public interface CachedClassLoader {

    void addCache(Object key, Object cache);

    void clearCache();
}
