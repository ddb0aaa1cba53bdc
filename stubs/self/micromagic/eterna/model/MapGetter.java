// Stand-in for Eterna (self.micromagic), which no registry serves: gives a named data map to DataHandler ("name.key" configs).
package self.micromagic.eterna.model;

import java.util.Map;

public interface MapGetter {

    /** The map for the current request data. */
    Map getMap(AppData data);

    /** True when each DataHandler should get its own getter from init(). */
    boolean needInit();

    /** The getter a DataHandler keeps (called when it's configured, if needInit()). */
    MapGetter init();
}
