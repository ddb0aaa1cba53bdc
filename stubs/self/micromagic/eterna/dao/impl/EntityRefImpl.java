// Stand-in for Eterna (self.micromagic), which no registry serves: a config bean naming an Entity whose items (include/exclude) are taken over.
package self.micromagic.eterna.dao.impl;

import self.micromagic.eterna.dao.Entity;
import self.micromagic.eterna.dao.EntityRef;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

/**
 * Setters read from config: setEntityName, setInclude, setExclude (item names separated by ","),
 * setIgnoreSame, setTableAlias.
 */
public class EntityRefImpl implements EntityRef
{
    private String entityName;
    private String include;
    private String exclude;
    private boolean ignoreSame;
    private String tableAlias;

    public Entity getEntity(EternaFactory factory) throws EternaException
    {
        Object obj = factory.createObject(this.entityName);
        if (!(obj instanceof Entity))
        {
            throw new EternaException("The object [" + this.entityName + "] isn't an entity.");
        }
        Entity entity = (Entity) obj;
        entity.initialize(factory);
        return entity;
    }

    public String getEntityName()
    {
        return this.entityName;
    }

    public void setEntityName(String entityName)
    {
        this.entityName = entityName;
    }

    public String getInclude()
    {
        return this.include;
    }

    public void setInclude(String include)
    {
        this.include = include;
    }

    public String getExclude()
    {
        return this.exclude;
    }

    public void setExclude(String exclude)
    {
        this.exclude = exclude;
    }

    public boolean isIgnoreSame()
    {
        return this.ignoreSame;
    }

    public void setIgnoreSame(boolean ignoreSame)
    {
        this.ignoreSame = ignoreSame;
    }

    public String getTableAlias()
    {
        return this.tableAlias;
    }

    public void setTableAlias(String tableAlias)
    {
        this.tableAlias = tableAlias;
    }
}
