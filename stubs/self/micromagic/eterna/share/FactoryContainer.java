// Stand-in for Eterna (self.micromagic), which no registry serves: holds a factory read from config resources and reloads it.
package self.micromagic.eterna.share;

import self.micromagic.util.ref.StringRef;

public interface FactoryContainer {

    String getId();

    /** The factory, read from the config on first use. */
    EternaFactory getFactory() throws EternaException;

    /** Reads the config anew into a new factory; an error message goes to msg (may be null). */
    void reInit(StringRef msg);

    ClassLoader getClassLoader();

    /** The share container whose factory this one falls back to (null for the global one). */
    FactoryContainer getShareContainer();

    Object getAttribute(String name);

    Object setAttribute(String name, Object value);

    Object removeAttribute(String name);

    void destroy();
}
