// Stand-in for Eterna (self.micromagic), which no registry serves: a config bean for one entity item (name, column, caption, type, permission, attributes).
package self.micromagic.eterna.dao.impl;

import self.micromagic.eterna.dao.Entity;
import self.micromagic.eterna.dao.EntityItem;
import self.micromagic.eterna.security.PermissionSet;
import self.micromagic.eterna.share.AbstractGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.TypeManager;

/**
 * Setters read from config: setName, setColumnName, setCaption, setTypeName, setPermission, setAttribute.
 */
public class EntityItemGenerator extends AbstractGenerator implements EntityItem
{
    protected boolean initialized;
    protected PermissionSet permissionSet;
    private String columnName;
    private String caption;
    private int type = TypeManager.TYPE_NONE;

    /**
     * A copy of this item, of the same class.
     */
    public Object create() throws EternaException
    {
        EntityItemGenerator r;
        try
        {
            r = this.getClass().newInstance();
        }
        catch (Exception ex)
        {
            throw new EternaException("Can't create [" + this.getClass() + "].", ex);
        }
        r.name = this.name;
        r.columnName = this.columnName;
        r.caption = this.caption;
        r.type = this.type;
        r.permissionSet = this.permissionSet;
        for (String n : this.attributes.getAttributeNames())
        {
            r.attributes.setAttribute(n, this.attributes.getAttribute(n));
        }
        return r;
    }

    public void initialize(Entity entity) throws EternaException
    {
        if (this.initialized)
        {
            return;
        }
        this.initialized = true;
        EternaFactory factory = entity == null ? null : entity.getFactory();
        this.attributes.convertType(factory, "item");
        this.checkEmptyAttrs(factory);
        this.initPermissionSet(factory);
    }

    /**
     * Removes attributes whose value is an empty text.
     */
    protected void checkEmptyAttrs(EternaFactory factory)
    {
        for (String n : this.attributes.getAttributeNames())
        {
            Object v = this.attributes.getAttribute(n);
            if (v instanceof String && ((String) v).length() == 0)
            {
                this.attributes.removeAttribute(n);
            }
        }
    }

    /**
     * Drops an empty permission set.
     */
    protected void initPermissionSet(EternaFactory factory)
    {
        if (this.permissionSet != null && this.permissionSet.isEmpty())
        {
            this.permissionSet = null;
        }
    }

    public void merge(EntityItem other) throws EternaException
    {
        if (other == null)
        {
            return;
        }
        if (this.columnName == null)
        {
            this.columnName = other.getColumnName();
        }
        if (this.caption == null)
        {
            this.caption = other.getCaption();
        }
        if (this.type == TypeManager.TYPE_NONE)
        {
            this.type = other.getType();
        }
        if (this.permissionSet == null)
        {
            this.permissionSet = other.getPermissionSet();
        }
        String[] names = other.getAttributeNames();
        if (names != null)
        {
            for (String n : names)
            {
                if (this.attributes.getAttribute(n) == null)
                {
                    this.attributes.setAttribute(n, other.getAttribute(n));
                }
            }
        }
    }

    public String getColumnName()
    {
        return this.columnName == null ? this.name : this.columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public String getCaption()
    {
        return this.caption == null ? this.name : this.caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public int getType()
    {
        return this.type;
    }

    public String getTypeName()
    {
        return TypeManager.getTypeName(this.type);
    }

    /**
     * A type name of TypeManager; "none" (or an unknown name's -1) leaves the type unset.
     */
    public void setTypeName(String typeName)
    {
        this.type = typeName == null ? TypeManager.TYPE_NONE : TypeManager.getTypeId(typeName);
    }

    public PermissionSet getPermissionSet()
    {
        return this.permissionSet;
    }

    public void setPermission(String permission)
    {
        this.permissionSet = permission == null ? null : new PermissionSet(permission);
    }

    public String toString()
    {
        return "EntityItem[" + this.name + "]";
    }
}
