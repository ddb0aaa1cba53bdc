// Stand-in for Eterna (self.micromagic), which no registry serves: the permission names an item or parameter needs (any one of them).
package self.micromagic.eterna.security;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PermissionSet {

    private final Set<String> names;

    /** Names separated by "," (blanks around them ignored). */
    public PermissionSet(String config) {
        Set<String> tmp = new LinkedHashSet<String>();
        if (config != null) {
            for (String s : config.split(",")) {
                if (s.trim().length() > 0) {
                    tmp.add(s.trim());
                }
            }
        }
        this.names = Collections.unmodifiableSet(tmp);
    }

    public Set<String> getNames() {
        return this.names;
    }

    public boolean isEmpty() {
        return this.names.isEmpty();
    }

    /** True when the permission has one of the names (always true for an empty set; false for a null permission otherwise). */
    public boolean check(Permission permission) {
        if (this.names.isEmpty()) {
            return true;
        }
        if (permission == null) {
            return false;
        }
        for (String n : this.names) {
            if (permission.hasPermission(n)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "PermissionSet" + this.names;
    }
}
