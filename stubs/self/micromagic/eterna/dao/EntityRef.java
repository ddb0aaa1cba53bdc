// Stand-in for Eterna (self.micromagic), which no registry serves: a reference to an Entity whose items are added to a dao, a search or another entity.
package self.micromagic.eterna.dao;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public interface EntityRef
{
    String getEntityName() throws EternaException;

    Entity getEntity(EternaFactory factory) throws EternaException;

    /**
     * Comma separated item names to take (null for all).
     */
    String getInclude() throws EternaException;

    /**
     * Comma separated item names to skip.
     */
    String getExclude() throws EternaException;

    /**
     * Skip items whose name is already there instead of failing.
     */
    boolean isIgnoreSame() throws EternaException;

    String getTableAlias() throws EternaException;
}
