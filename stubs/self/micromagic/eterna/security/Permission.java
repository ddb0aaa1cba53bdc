// Stand-in for Eterna (self.micromagic), which no registry serves: the permissions of the current user, asked by name.
package self.micromagic.eterna.security;

public interface Permission {

    /** True when the user has the named permission. */
    boolean hasPermission(String name);

    /** True when the user has any permission of the set (an empty or null set needs none). */
    boolean hasPermission(PermissionSet set);
}
