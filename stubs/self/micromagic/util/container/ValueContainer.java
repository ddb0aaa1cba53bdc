// Stand-in for Eterna (self.micromagic), which no registry serves: a keyed source/sink of values (request attributes, headers, user items...) that ValueContainerMap shows as a Map.
package self.micromagic.util.container;

import java.util.Enumeration;

public interface ValueContainer {

    Object getValue(Object key);

    boolean containsKey(Object key);

    void setValue(Object key, Object value);

    void removeValue(Object key);

    /** The keys, when they can be listed. */
    Enumeration getKeys();

    /** Alternating key, value, key, value...; null when getKeys should be used instead. */
    Object[] getKeyValuePairs();
}
