// Stand-in for Eterna (self.micromagic), which no registry serves: named variables of a model/expression, valued per request in AppData.
package self.micromagic.eterna.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the variable definitions (name -> index); the values live in AppData: modelVars for a plain
 * cache, globalVars for the global one. createCache() makes a value array for the current definitions.
 */
public class VarCache {

    private static final VarCache GLOBAL = new VarCache(true);

    private final boolean global;
    private final Map<String, VarInfo> infos = new LinkedHashMap<String, VarInfo>();

    public VarCache() {
        this(false);
    }

    private VarCache(boolean global) {
        this.global = global;
    }

    public static VarCache getGlobalCache() {
        return GLOBAL;
    }

    /**
     * The variable of the name, defined at the next index when new.
     * @param type        the kind of use the definer gives it (kept as is, see VarInfo.getType())
     * @param initValue   the value getValue gives while none was set (may be null)
     */
    public synchronized VarInfo getVarInfo(String name, int type, Object initValue) {
        VarInfo info = this.infos.get(name);
        if (info == null) {
            info = new VarInfo(this, name, this.infos.size(), type, initValue);
            this.infos.put(name, info);
        }
        return info;
    }

    /** The variable of the name, null when not defined. */
    public synchronized VarInfo findVarInfo(String name) {
        return this.infos.get(name);
    }

    public synchronized VarInfo[] getInfos() {
        return this.infos.values().toArray(new VarInfo[this.infos.size()]);
    }

    public synchronized int size() {
        return this.infos.size();
    }

    /** A new value array for the variables defined now. */
    public synchronized Object[] createCache() {
        Object[] arr = new Object[this.infos.size()];
        for (VarInfo info : this.infos.values()) {
            arr[info.index] = info.initValue;
        }
        return arr;
    }

    public static class VarInfo {

        private final VarCache cache;
        private final String name;
        private final int index;
        private final int type;
        private final Object initValue;

        VarInfo(VarCache cache, String name, int index, int type, Object initValue) {
            this.cache = cache;
            this.name = name;
            this.index = index;
            this.type = type;
            this.initValue = initValue;
        }

        public String getName() {
            return this.name;
        }

        public int getIndex() {
            return this.index;
        }

        public int getType() {
            return this.type;
        }

        public boolean isGlobal() {
            return this.cache.global;
        }

        private Object[] values(AppData data, boolean create) {
            Object[] arr = this.cache.global ? data.globalVars : data.modelVars;
            if (create && (arr == null || arr.length <= this.index)) {
                Object[] tmp = this.cache.createCache();
                if (arr != null) {
                    System.arraycopy(arr, 0, tmp, 0, Math.min(arr.length, tmp.length));
                }
                if (this.cache.global) {
                    data.globalVars = tmp;
                } else {
                    data.modelVars = tmp;
                }
                arr = tmp;
            }
            return arr;
        }

        public Object getValue(AppData data) {
            Object[] arr = this.values(data, false);
            return arr == null || arr.length <= this.index ? this.initValue : arr[this.index];
        }

        public void setValue(AppData data, Object value) {
            this.values(data, true)[this.index] = value;
        }

        @Override
        public String toString() {
            return "$" + this.name + "[" + this.index + "]";
        }
    }
}
