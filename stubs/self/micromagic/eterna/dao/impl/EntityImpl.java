// Stand-in for Eterna (self.micromagic), which no registry serves: a config bean entity (named list of items, plus items taken from referenced entities).
package self.micromagic.eterna.dao.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.dao.Entity;
import self.micromagic.eterna.dao.EntityItem;
import self.micromagic.eterna.dao.EntityRef;
import self.micromagic.eterna.dao.ResultReader;
import self.micromagic.eterna.dao.ResultReaderManager;
import self.micromagic.eterna.share.AbstractGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;

/**
 * Setters/adders read from config: setName, setOrder, addItem(EntityItem), addEntityRef(EntityRef),
 * setAttribute.
 */
public class EntityImpl extends AbstractGenerator implements Entity, EternaObject
{
    /**
     * Makes the item taken over from a referenced entity (an EntityRef may implement it).
     */
    public interface ItemGenerator
    {
        EntityItem create(String newName, EntityItem base, String tableAlias) throws EternaException;
    }

    private EternaFactory factory;
    private String order;
    private boolean initialized;
    /**
     * Items and entity refs in the order they were added.
     */
    private final List<Object> members = new ArrayList<Object>();
    private final List<EntityItem> items = new ArrayList<EntityItem>();
    private final Map<String, EntityItem> itemMap = new HashMap<String, EntityItem>();

    public boolean initialize(EternaFactory factory) throws EternaException
    {
        if (this.initialized)
        {
            return true;
        }
        this.initialized = true;
        if (factory != null)
        {
            this.factory = factory;
        }
        this.items.clear();
        this.itemMap.clear();
        for (Object m : this.members)
        {
            if (m instanceof EntityItem)
            {
                this.putItem((EntityItem) m, false);
            }
            else
            {
                EntityRef ref = (EntityRef) m;
                for (EntityItem base : listRefItems(ref, this.factory))
                {
                    if (ref.isIgnoreSame() && this.itemMap.containsKey(base.getName()))
                    {
                        continue;
                    }
                    this.putItem(copyItem(ref, base), false);
                }
            }
        }
        for (EntityItem item : new ArrayList<EntityItem>(this.items))
        {
            item.initialize(this);
        }
        return false;
    }

    private void putItem(EntityItem item, boolean member)
    {
        if (this.itemMap.containsKey(item.getName()))
        {
            throw new EternaException("Duplicate item [" + item.getName() + "] in entity [" + this.name + "].");
        }
        this.itemMap.put(item.getName(), item);
        this.items.add(item);
        if (member)
        {
            this.members.add(item);
        }
    }

    /**
     * The item taken over from a referenced entity.
     */
    static EntityItem copyItem(EntityRef ref, EntityItem base)
    {
        if (ref instanceof ItemGenerator)
        {
            return ((ItemGenerator) ref).create(base.getName(), base, ref.getTableAlias());
        }
        EntityItemGenerator tmp = new EntityItemGenerator();
        tmp.setName(base.getName());
        tmp.merge(base);
        String col = tmp.getColumnName();
        String newCol = getColumnNameWithTableAlias(ref.getTableAlias(), col);
        if (newCol != col)
        {
            tmp.setColumnName(newCol);
        }
        return tmp;
    }

    /**
     * The items of the referenced entity chosen by include (in its order) and exclude.
     */
    public static List<EntityItem> listRefItems(EntityRef ref, EternaFactory factory) throws EternaException
    {
        Entity entity = ref.getEntity(factory);
        List<EntityItem> result = new ArrayList<EntityItem>();
        String include = ref.getInclude();
        java.util.Set<String> excludes = new java.util.HashSet<String>();
        if (ref.getExclude() != null)
        {
            for (String s : ref.getExclude().split(","))
            {
                excludes.add(s.trim());
            }
        }
        if (include != null && include.trim().length() > 0)
        {
            for (String s : include.split(","))
            {
                String n = s.trim();
                if (n.length() == 0 || excludes.contains(n))
                {
                    continue;
                }
                EntityItem item = entity.getItem(n);
                if (item == null)
                {
                    throw new EternaException("Not found item [" + n + "] in entity [" + entity.getName() + "].");
                }
                result.add(item);
            }
        }
        else
        {
            Iterator<? extends EntityItem> itr = entity.getItemIterator();
            while (itr.hasNext())
            {
                EntityItem item = itr.next();
                if (!excludes.contains(item.getName()))
                {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * "alias.column" (the column itself, same instance, when there is no alias or it has one already).
     */
    public static String getColumnNameWithTableAlias(String tableAlias, String colName)
    {
        if (tableAlias == null || tableAlias.length() == 0 || colName == null)
        {
            return colName;
        }
        int dot = colName.indexOf('.');
        String col = dot == -1 ? colName : colName.substring(dot + 1);
        return tableAlias + "." + col;
    }

    /**
     * A reader for an entity item: name, column, caption, type and attributes (attribute "format" names
     * a ResultFormat, "visible" false hides it).
     */
    public static ResultReader createReader(EntityItem item) throws EternaException
    {
        ResultReader r = new ResultReader(item.getName());
        r.setColumnName(item.getColumnName());
        r.setCaption(item.getCaption());
        if (item.getType() >= 0)
        {
            r.setTypeName(self.micromagic.eterna.share.TypeManager.getTypeName(item.getType()));
        }
        String[] names = item.getAttributeNames();
        if (names != null)
        {
            for (String n : names)
            {
                Object v = item.getAttribute(n);
                r.setAttribute(n, v);
                if ("format".equals(n) && v instanceof String && ((String) v).length() > 0)
                {
                    r.setFormatName((String) v);
                }
                else if ("visible".equals(n) && "false".equalsIgnoreCase(String.valueOf(v)))
                {
                    r.setVisible(false);
                }
            }
        }
        return r;
    }

    /**
     * A reader manager with one reader per item of the entity.
     */
    public static ResultReaderManager createReaderManager(Entity entity) throws EternaException
    {
        ResultReaderManager m = new ResultReaderManager();
        m.setName(entity.getName());
        Iterator<? extends EntityItem> itr = entity.getItemIterator();
        while (itr.hasNext())
        {
            m.addReader(createReader(itr.next()));
        }
        m.initialize(entity.getFactory());
        return m;
    }

    public Object create() throws EternaException
    {
        return this;
    }

    public EternaFactory getFactory()
    {
        return this.factory;
    }

    public void setFactory(EternaFactory factory)
    {
        this.factory = factory;
    }

    public String getOrder()
    {
        return this.order;
    }

    public void setOrder(String order)
    {
        this.order = order;
    }

    public void addItem(EntityItem item) throws EternaException
    {
        if (this.initialized)
        {
            this.putItem(item, true);
            item.initialize(this);
        }
        else
        {
            this.members.add(item);
        }
    }

    public void addEntityRef(EntityRef ref) throws EternaException
    {
        if (this.initialized)
        {
            throw new EternaException("Can't add an entity ref to the initialized entity [" + this.name + "].");
        }
        this.members.add(ref);
    }

    public int getItemCount()
    {
        return this.initialized ? this.items.size() : this.countMembers();
    }

    private int countMembers()
    {
        int count = 0;
        for (Object m : this.members)
        {
            if (m instanceof EntityItem)
            {
                count++;
            }
        }
        return count;
    }

    public EntityItem getItem(String name)
    {
        if (!this.initialized)
        {
            for (Object m : this.members)
            {
                if (m instanceof EntityItem && ((EntityItem) m).getName().equals(name))
                {
                    return (EntityItem) m;
                }
            }
            return null;
        }
        return this.itemMap.get(name);
    }

    public EntityItem getItem(int index)
    {
        return this.items.get(index);
    }

    public Iterator<? extends EntityItem> getItemIterator()
    {
        if (!this.initialized)
        {
            List<EntityItem> tmp = new ArrayList<EntityItem>();
            for (Object m : this.members)
            {
                if (m instanceof EntityItem)
                {
                    tmp.add((EntityItem) m);
                }
            }
            return Collections.unmodifiableList(tmp).iterator();
        }
        return Collections.unmodifiableList(this.items).iterator();
    }

    public String toString()
    {
        return "Entity[" + this.name + "]";
    }
}
