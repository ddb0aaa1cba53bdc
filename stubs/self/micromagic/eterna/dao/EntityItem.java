// Stand-in for Eterna (self.micromagic), which no registry serves: one item (column) of an Entity.
package self.micromagic.eterna.dao;

import self.micromagic.eterna.security.PermissionSet;
import self.micromagic.eterna.share.EternaException;

public interface EntityItem
{
    void initialize(Entity entity) throws EternaException;

    String getName() throws EternaException;

    String getColumnName() throws EternaException;

    String getCaption() throws EternaException;

    int getType() throws EternaException;

    PermissionSet getPermissionSet() throws EternaException;

    Object getAttribute(String name) throws EternaException;

    String[] getAttributeNames() throws EternaException;

    /**
     * Takes over what this item doesn't set itself (column, caption, type, attributes) from another item.
     */
    void merge(EntityItem other) throws EternaException;
}
