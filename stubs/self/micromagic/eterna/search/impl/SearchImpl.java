// Stand-in for Eterna (self.micromagic), which no registry serves: a search config bean: condition properties from entity items, the SQL condition built from request conditions, and its paged query.
package self.micromagic.eterna.search.impl;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.dao.EntityItem;
import self.micromagic.eterna.dao.EntityRef;
import self.micromagic.eterna.dao.Query;
import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.impl.EntityImpl;
import self.micromagic.eterna.dao.preparer.CreaterManager;
import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.dao.preparer.PreparerManager;
import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.search.BuilderResult;
import self.micromagic.eterna.search.ConditionBuilder;
import self.micromagic.eterna.search.ConditionInfo;
import self.micromagic.eterna.search.ConditionProperty;
import self.micromagic.eterna.search.Search;
import self.micromagic.eterna.search.SearchAttributes;
import self.micromagic.eterna.search.SearchManager;
import self.micromagic.eterna.search.SearchParam;
import self.micromagic.eterna.search.SearchResult;
import self.micromagic.eterna.security.PermissionSet;
import self.micromagic.eterna.share.AbstractGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;
import self.micromagic.eterna.share.TypeManager;

/**
 * Setters/adders read from config: setName, addEntityRef(EntityRef) (one condition property per item;
 * item attributes "builder", "builderList", "prepare", "pattern", "visible", "ignore"), setConditionIndex
 * (the #sub of the query that gets the condition), setQueryName and setPageSize (for doSearch),
 * setAttribute.
 */
public class SearchImpl extends AbstractGenerator implements Search, EternaObject
{
    /** Request attribute holding a SearchParam to use instead of the request parameters. */
    public static final String SEARCH_PARAM_FLAG = "ETERNA_ATTR_SEARCH_PARAM";

    private EternaFactory factory;
    private final List<EntityRef> entityRefs = new ArrayList<EntityRef>();
    private int conditionIndex = 1;
    private String queryName;
    private int pageSize = 10;
    private boolean initialized;
    private List<ConditionProperty> properties = new ArrayList<ConditionProperty>();
    private Map<String, ConditionProperty> propertyMap = new HashMap<String, ConditionProperty>();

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
        List<ConditionProperty> list = new ArrayList<ConditionProperty>();
        Map<String, ConditionProperty> map = new HashMap<String, ConditionProperty>();
        for (EntityRef ref : this.entityRefs)
        {
            for (EntityItem item : EntityImpl.listRefItems(ref, this.factory))
            {
                if (map.containsKey(item.getName()))
                {
                    if (ref.isIgnoreSame())
                    {
                        continue;
                    }
                    throw new EternaException("Duplicate condition [" + item.getName() + "] in search ["
                            + this.name + "].");
                }
                String col = EntityImpl.getColumnNameWithTableAlias(ref.getTableAlias(), item.getColumnName());
                PropertyImpl p = new PropertyImpl(item, col, this.factory);
                list.add(p);
                map.put(p.getName(), p);
            }
        }
        this.properties = list;
        this.propertyMap = map;
        this.checkBuilderLists();
        return false;
    }

    /**
     * Puts the built-in builder lists the properties name into the factory when it has none of the name.
     */
    private void checkBuilderLists()
    {
        if (this.factory == null)
        {
            return;
        }
        for (ConditionProperty cp : this.properties)
        {
            String listName = cp.getConditionBuilderListName();
            List<ConditionBuilder> defaults = BuilderGenerator.getDefaultList(listName);
            if (defaults == null)
            {
                continue;
            }
            synchronized (this.factory)
            {
                try
                {
                    this.factory.getConditionBuilderList(listName);
                }
                catch (EternaException ex)
                {
                    this.factory.registerObject(listName, defaults);
                }
            }
        }
    }

    /**
     * The search itself (it keeps no state of a use).
     */
    public Object create() throws EternaException
    {
        if (!this.initialized && this.factory != null)
        {
            this.initialize(this.factory);
        }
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

    public void addEntityRef(EntityRef ref)
    {
        this.entityRefs.add(ref);
    }

    public int getConditionIndex()
    {
        return this.conditionIndex;
    }

    public void setConditionIndex(int conditionIndex)
    {
        this.conditionIndex = conditionIndex;
    }

    public String getQueryName()
    {
        return this.queryName;
    }

    public void setQueryName(String queryName)
    {
        this.queryName = queryName;
    }

    public int getPageSize()
    {
        return this.pageSize;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public int getConditionPropertyCount()
    {
        return this.properties.size();
    }

    public ConditionProperty getConditionProperty(int index)
    {
        return this.properties.get(index);
    }

    public ConditionProperty getConditionProperty(String name)
    {
        return this.propertyMap.get(name);
    }

    public SearchManager getSearchManager(AppData data) throws EternaException
    {
        Map<String, Object> raMap = data.getRequestAttributeMap();
        Object tmp = raMap == null ? null : raMap.get(SEARCH_PARAM_FLAG);
        SearchParam param;
        if (tmp instanceof SearchParam)
        {
            param = (SearchParam) tmp;
        }
        else
        {
            param = new SearchParam();
            param.condition = data.getRequestParameterMap();
            SearchAttributes attrs = this.factory == null ? null : this.factory.getSearchAttributes();
            if (attrs != null && param.condition != null)
            {
                param.queryType = unwrap(param.condition.get(attrs.queryTypeTag)) instanceof String
                        ? (String) unwrap(param.condition.get(attrs.queryTypeTag)) : null;
            }
        }
        ConditionMaker maker = new ConditionMaker();
        SearchAttributes attrs = this.factory == null ? null : this.factory.getSearchAttributes();
        boolean clear = attrs != null && attrs.queryTypeClear.equals(param.queryType);
        if (!clear)
        {
            if (param.conditionStruct != null)
            {
                maker.addStruct(param.conditionStruct, maker.buf);
            }
            else if (param.condition != null)
            {
                maker.addMap(param.condition);
            }
        }
        return new SearchManagerImpl(maker.buf.toString(), maker.values);
    }

    public SearchResult doSearch(AppData data, Connection conn) throws EternaException, SQLException
    {
        if (this.queryName == null)
        {
            throw new EternaException("The search [" + this.name + "] has no query.");
        }
        Query query = this.factory.createQuery(this.queryName);
        SearchManager sm = this.getSearchManager(data);
        query.setSubScript(this.conditionIndex, sm.getConditionPart(), sm.getPreparerManager());
        Map<String, Object> params = data.getRequestParameterMap();
        for (int i = 1; i <= query.getParameterCount(); i++)
        {
            if (query.isParameterSetted(i))
            {
                continue;
            }
            Object v = params == null ? null : unwrap(params.get(query.getParameter(i).getName()));
            if (v != null)
            {
                query.setObject(i, v);
            }
            else if (query.isDynamicParameter(i))
            {
                query.setIgnore(i);
            }
        }
        SearchAttributes attrs = this.factory.getSearchAttributes();
        int pageNum = toInt(params == null ? null : unwrap(params.get(attrs.pageNumTag)), attrs.pageStart);
        int size = toInt(params == null ? null : unwrap(params.get(attrs.pageSizeTag)), this.pageSize);
        if (size > 0)
        {
            query.setStartRow(Math.max(0, pageNum - attrs.pageStart) * size + 1);
            query.setMaxCount(size);
        }
        if (query.getTotalCountModel() == Query.TOTAL_COUNT_MODEL_NONE)
        {
            query.setTotalCountModel(Query.TOTAL_COUNT_MODEL_AUTO);
        }
        Object order = params == null ? null : unwrap(params.get(attrs.orderConfigTag));
        if (order instanceof String && ((String) order).length() > 0)
        {
            query.setMultipleOrder(((String) order).split(","));
        }
        ResultIterator r = query.executeQuery(conn);
        return new SearchResult(this.name, r, pageNum, size, sm.getConditionPart());
    }

    private static int toInt(Object v, int def)
    {
        if (v == null)
        {
            return def;
        }
        try
        {
            return Integer.parseInt(v.toString().trim());
        }
        catch (NumberFormatException ex)
        {
            return def;
        }
    }

    /**
     * A one item array (as request parameters are) gives its item.
     */
    private static Object unwrap(Object v)
    {
        if (v != null && v.getClass().isArray() && Array.getLength(v) == 1)
        {
            return Array.get(v, 0);
        }
        return v;
    }

    /**
     * The builder of the name: an object of the factory, else a built-in one.
     */
    static ConditionBuilder findBuilder(String name, EternaFactory factory)
    {
        if (factory != null)
        {
            Object obj = null;
            try
            {
                obj = factory.createObject(name);
            }
            catch (EternaException ex)
            {
                obj = null;
            }
            if (obj instanceof ConditionBuilder)
            {
                ConditionBuilder b = (ConditionBuilder) obj;
                b.initialize(factory);
                return b;
            }
        }
        ConditionBuilder b = BuilderGenerator.getDefault(name);
        if (b == null)
        {
            throw new EternaException("Not found condition builder [" + name + "].");
        }
        return b;
    }

    /**
     * Collects the condition text and its values.
     */
    private class ConditionMaker
    {
        final StringBuilder buf = new StringBuilder();
        final List<ValuePreparer> values = new ArrayList<ValuePreparer>();

        void addMap(Map<String, Object> condition)
        {
            for (ConditionProperty cp : SearchImpl.this.properties)
            {
                if (cp.isIgnore() || !condition.containsKey(cp.getName()))
                {
                    continue;
                }
                Object v = unwrap(condition.get(cp.getName()));
                if (v == null || (v instanceof String && ((String) v).length() == 0))
                {
                    continue;
                }
                this.add(cp, cp.getDefaultConditionBuilder(), v, "and", this.buf);
            }
        }

        void addStruct(Object[] struct, StringBuilder out)
        {
            for (Object item : struct)
            {
                if (item instanceof ConditionInfo)
                {
                    ConditionInfo info = (ConditionInfo) item;
                    ConditionProperty cp = SearchImpl.this.propertyMap.get(info.name);
                    if (cp == null)
                    {
                        throw new EternaException("Not found condition [" + info.name + "] in search ["
                                + SearchImpl.this.name + "].");
                    }
                    ConditionBuilder b = info.builderName == null || info.builderName.length() == 0
                            ? cp.getDefaultConditionBuilder()
                            : findBuilder(info.builderName, SearchImpl.this.factory);
                    this.add(cp, b, info.value, info.linkOpt, out);
                }
                else if (item instanceof Object[] || item instanceof Collection)
                {
                    Object[] group = item instanceof Object[] ? (Object[]) item : ((Collection<?>) item).toArray();
                    StringBuilder sub = new StringBuilder();
                    this.addStruct(group, sub);
                    if (sub.length() > 0)
                    {
                        String link = firstLink(group);
                        this.append(out, "(" + sub + ")", link);
                    }
                }
                else if (item != null)
                {
                    throw new EternaException("Error condition item [" + item + "].");
                }
            }
        }

        private String firstLink(Object[] group)
        {
            for (Object o : group)
            {
                if (o instanceof ConditionInfo)
                {
                    return ((ConditionInfo) o).linkOpt;
                }
                if (o instanceof Object[] && ((Object[]) o).length > 0)
                {
                    return this.firstLink((Object[]) o);
                }
            }
            return null;
        }

        private void add(ConditionProperty cp, ConditionBuilder builder, Object value, String link,
                StringBuilder out)
        {
            if (builder == null)
            {
                return;
            }
            BuilderResult r = builder.buildeCondition(cp.getColumnName(), value, cp);
            if (r == null || r.scriptPart == null || r.scriptPart.trim().length() == 0)
            {
                return;
            }
            this.append(out, r.scriptPart, link);
            for (ValuePreparer p : r.preparers)
            {
                this.values.add(p);
            }
        }

        private void append(StringBuilder out, String part, String link)
        {
            if (out.length() > 0)
            {
                out.append("or".equalsIgnoreCase(link == null ? null : link.trim()) ? " or " : " and ");
            }
            out.append(part);
        }
    }

    private static class SearchManagerImpl implements SearchManager
    {
        private final String conditionPart;
        private final PreparerManager preparerManager;

        SearchManagerImpl(String conditionPart, List<ValuePreparer> values)
        {
            this.conditionPart = conditionPart;
            if (values.isEmpty())
            {
                this.preparerManager = null;
            }
            else
            {
                PreparerManager pm = new PreparerManager(values.size());
                int index = 1;
                for (ValuePreparer p : values)
                {
                    p.setRelativeIndex(index++);
                    pm.setValuePreparer(p);
                }
                this.preparerManager = pm;
            }
        }

        public String getConditionPart()
        {
            return this.conditionPart;
        }

        public PreparerManager getPreparerManager()
        {
            return this.preparerManager;
        }
    }

    /**
     * A condition property made from an entity item.
     */
    private static class PropertyImpl implements ConditionProperty
    {
        private final EntityItem item;
        private final String columnName;
        private final EternaFactory factory;
        private final int type;
        private PreparerCreater creater;
        private ConditionBuilder defaultBuilder;

        PropertyImpl(EntityItem item, String columnName, EternaFactory factory)
        {
            this.item = item;
            this.columnName = columnName;
            this.factory = factory;
            this.type = item.getType();
        }

        public String getName()
        {
            return this.item.getName();
        }

        public String getColumnName()
        {
            return this.columnName;
        }

        public String getColumnCaption()
        {
            return this.item.getCaption();
        }

        public int getColumnType()
        {
            return this.type;
        }

        public PermissionSet getPermissionSet()
        {
            return this.item.getPermissionSet();
        }

        public boolean isVisible()
        {
            return !"false".equalsIgnoreCase(String.valueOf(this.item.getAttribute("visible")));
        }

        public boolean isIgnore()
        {
            return "true".equalsIgnoreCase(String.valueOf(this.item.getAttribute("ignore")));
        }

        private boolean isTextType()
        {
            int t = TypeManager.getPureType(this.type);
            return this.type < 0 || t == TypeManager.TYPE_STRING || t == TypeManager.TYPE_BIGSTRING
                    || t == TypeManager.TYPE_CLOB;
        }

        public ConditionBuilder getDefaultConditionBuilder()
        {
            if (this.defaultBuilder == null)
            {
                Object name = this.item.getAttribute("builder");
                String n = name instanceof String && ((String) name).length() > 0 ? (String) name
                        : this.isTextType() ? "include" : "equal";
                this.defaultBuilder = findBuilder(n, this.factory);
            }
            return this.defaultBuilder;
        }

        public String getConditionBuilderListName()
        {
            Object name = this.item.getAttribute("builderList");
            if (name instanceof String && ((String) name).length() > 0)
            {
                return (String) name;
            }
            if (this.isTextType())
            {
                return "cbl_String";
            }
            return TypeManager.isDate(this.type) ? "cbl_Date"
                    : TypeManager.getPureType(this.type) == TypeManager.TYPE_BOOLEAN
                    || TypeManager.getPureType(this.type) == TypeManager.TYPE_OBJECT ? "cbl_Other" : "cbl_Number";
        }

        public Object getAttribute(String name)
        {
            return this.item.getAttribute(name);
        }

        public String[] getAttributeNames()
        {
            return this.item.getAttributeNames();
        }

        private PreparerCreater getCreater()
        {
            if (this.creater == null)
            {
                Object prepare = this.item.getAttribute("prepare");
                if (prepare instanceof String && ((String) prepare).length() > 0 && this.factory != null)
                {
                    Object obj = this.factory.createObject((String) prepare);
                    if (!(obj instanceof PreparerCreater))
                    {
                        throw new EternaException("The object [" + prepare + "] isn't a PreparerCreater.");
                    }
                    PreparerCreater c = (PreparerCreater) obj;
                    c.initialize(this.factory);
                    this.creater = c;
                }
                else
                {
                    Object pattern = this.item.getAttribute("pattern");
                    this.creater = CreaterManager.createPreparerCreater(
                            this.type < 0 ? TypeManager.TYPE_STRING : this.type,
                            pattern instanceof String ? (String) pattern : null, this.factory);
                }
            }
            return this.creater;
        }

        public ValuePreparer createValuePreparer(Object value)
        {
            return value instanceof String ? this.getCreater().createPreparer((String) value)
                    : this.getCreater().createPreparer(value);
        }

        public String toString()
        {
            return "ConditionProperty[" + this.getName() + "]";
        }
    }
}
