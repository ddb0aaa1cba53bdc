// Stand-in for Eterna (self.micromagic), which no registry serves: the plain EternaFactory a FactoryContainer fills from config.
package self.micromagic.eterna.share;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import self.micromagic.eterna.dao.Query;
import self.micromagic.eterna.dao.Update;
import self.micromagic.eterna.search.Search;
import self.micromagic.eterna.search.SearchAttributes;
import self.micromagic.eterna.view.DataPrinter;
import self.micromagic.eterna.view.StringCoder;
import self.micromagic.eterna.view.impl.DataPrinterImpl;
import self.micromagic.eterna.view.impl.StringCoderImpl;

public class EternaFactoryImpl implements EternaFactory {

    /** Ids at or above this are share factory ids (minus this offset). */
    private static final int SHARE_ID_OFFSET = 1 << 20;

    private final FactoryContainer container;
    private final EternaFactory shareFactory;
    private final AttributeManager attributes = new AttributeManager();

    private final List<Object> objects = new ArrayList<Object>();
    private final List<String> names = new ArrayList<String>();
    private final Map<String, Integer> ids = new HashMap<String, Integer>();
    private final Set<Object> initialized = Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
    private boolean initDone;

    public EternaFactoryImpl(FactoryContainer container, EternaFactory shareFactory) {
        this.container = container;
        this.shareFactory = shareFactory;
    }

    public EternaFactory getShareFactory() {
        return this.shareFactory;
    }

    @Override
    public FactoryContainer getFactoryContainer() {
        return this.container;
    }

    private synchronized Object findLocal(String name) {
        Integer id = this.ids.get(name);
        return id == null ? null : this.objects.get(id.intValue());
    }

    /**
     * Finds the object of the name here (initialized by this factory), in the ext finders, then in the
     * share factory (initialized there); null if none has it.
     */
    private Object find(String name) {
        Object obj = this.findLocal(name);
        if (obj != null) {
            this.initObject(obj);
            return obj;
        }
        int index = name.indexOf(':');
        if (index > 0) {
            ExtObjectFinder finder = this.findExtFinder(name.substring(0, index));
            if (finder != null) {
                Object r = finder.findObject(name.substring(index + 1));
                if (r != null) {
                    return r;
                }
            }
        }
        if (this.shareFactory instanceof EternaFactoryImpl) {
            return ((EternaFactoryImpl) this.shareFactory).find(name);
        }
        return null;
    }

    private ExtObjectFinder findExtFinder(String key) {
        String attrName = "ext.".concat(key);
        Object finder = this.attributes.getAttribute(attrName);
        if (finder == null && this.container != null) {
            finder = this.container.getAttribute(attrName);
        }
        if (finder instanceof ExtObjectFinder) {
            return (ExtObjectFinder) finder;
        }
        if (this.shareFactory instanceof EternaFactoryImpl) {
            return ((EternaFactoryImpl) this.shareFactory).findExtFinder(key);
        }
        return null;
    }

    @Override
    public Object createObject(String name) throws EternaException {
        Object obj = this.find(name);
        if (obj == null) {
            throw new EternaException("Not found object [" + name + "] in factory [" + this.getId() + "].");
        }
        return fresh(obj);
    }

    /** A Query/Update/Search generator isn't a singleton: each createObject gets a new object of it. */
    private static Object fresh(Object obj) {
        return obj instanceof Generator && (obj instanceof Query || obj instanceof Update || obj instanceof Search)
                ? ((Generator) obj).create() : obj;
    }

    @Override
    public Object createObject(int id) throws EternaException {
        if (id >= SHARE_ID_OFFSET && this.shareFactory != null) {
            return this.shareFactory.createObject(id - SHARE_ID_OFFSET);
        }
        Object obj;
        synchronized (this) {
            if (id < 0 || id >= this.objects.size()) {
                throw new EternaException("Not found object id [" + id + "] in factory [" + this.getId() + "].");
            }
            obj = this.objects.get(id);
        }
        this.initObject(obj);
        return fresh(obj);
    }

    @Override
    public int findObjectId(String name) throws EternaException {
        synchronized (this) {
            Integer id = this.ids.get(name);
            if (id != null) {
                return id.intValue();
            }
        }
        if (this.shareFactory != null) {
            return this.shareFactory.findObjectId(name) + SHARE_ID_OFFSET;
        }
        throw new EternaException("Not found object [" + name + "] in factory [" + this.getId() + "].");
    }

    @Override
    public synchronized int getObjectCount() {
        return this.objects.size();
    }

    @Override
    public synchronized String[] getObjectNames(Class<?> type) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < this.objects.size(); i++) {
            if (type.isInstance(this.objects.get(i))) {
                result.add(this.names.get(i));
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public boolean isSingleton(String name) throws EternaException {
        Object obj = this.findLocal(name);
        if (obj == null) {
            int index = name.indexOf(':');
            if (index > 0) {
                ExtObjectFinder finder = this.findExtFinder(name.substring(0, index));
                Boolean b = finder == null ? null : finder.isSingleton(name.substring(index + 1));
                if (b != null) {
                    return b.booleanValue();
                }
            }
            if (this.shareFactory != null) {
                return this.shareFactory.isSingleton(name);
            }
            throw new EternaException("Not found object [" + name + "] in factory [" + this.getId() + "].");
        }
        // a Query/Update/Search generator makes a new object for each createXxx call
        return !(obj instanceof Query || obj instanceof Update || obj instanceof Search);
    }

    @Override
    public void registerObject(Object obj) throws EternaException {
        if (obj == null) {
            throw new EternaException("Can't register a null object.");
        }
        this.registerObject(nameOf(obj), obj);
    }

    @Override
    public void registerObject(String name, Object obj) throws EternaException {
        if (name == null || obj == null) {
            throw new EternaException("Can't register object [" + obj + "] with name [" + name + "].");
        }
        boolean initNow;
        synchronized (this) {
            Integer id = this.ids.get(name);
            if (id != null) {
                Tool.log.debug("Object [" + name + "] replaced in factory [" + this.getId() + "].");
                this.objects.set(id.intValue(), obj);
            } else {
                this.ids.put(name, Integer.valueOf(this.objects.size()));
                this.objects.add(obj);
                this.names.add(name);
            }
            initNow = this.initDone;
        }
        if (initNow) {
            this.initObject(obj);
        }
    }

    /** The name of an object: EternaObject/Generator getName(), else a public getName() found by reflection. */
    static String nameOf(Object obj) {
        if (obj instanceof EternaObject) {
            return ((EternaObject) obj).getName();
        }
        if (obj instanceof Generator) {
            return ((Generator) obj).getName();
        }
        try {
            Method m = obj.getClass().getMethod("getName");
            Object r = m.invoke(obj);
            return r == null ? null : r.toString();
        } catch (Exception ex) {
            throw new EternaException("Can't get the name of object [" + obj + "].", ex);
        }
    }

    private void initObject(Object obj) {
        if (!(obj instanceof EternaObject)) {
            return;
        }
        synchronized (this) {
            if (!this.initDone || !this.initialized.add(obj)) {
                return;
            }
        }
        ((EternaObject) obj).initialize(this);
    }

    @Override
    public void initialize() throws EternaException {
        synchronized (this) {
            this.initDone = true;
        }
        // objects registered while initializing are appended and reached by the loop
        for (int i = 0; i < this.getObjectCount(); i++) {
            Object obj;
            synchronized (this) {
                obj = this.objects.get(i);
            }
            this.initObject(obj);
        }
    }

    private Object makeDao(Object obj, Class<?> type, String name) {
        if (obj == null) {
            throw new EternaException("Not found " + type.getSimpleName() + " [" + name + "] in factory ["
                    + this.getId() + "].");
        }
        Object r = obj instanceof Generator ? ((Generator) obj).create() : obj;
        if (!type.isInstance(r)) {
            throw new EternaException("The object [" + name + "] isn't a " + type.getSimpleName() + ".");
        }
        return r;
    }

    @Override
    public Query createQuery(String name) throws EternaException {
        return (Query) this.makeDao(this.find(name), Query.class, name);
    }

    @Override
    public Query createQuery(int id) throws EternaException {
        return (Query) this.makeDao(this.createObject(id), Query.class, "#" + id);
    }

    @Override
    public Update createUpdate(String name) throws EternaException {
        return (Update) this.makeDao(this.find(name), Update.class, name);
    }

    @Override
    public Update createUpdate(int id) throws EternaException {
        return (Update) this.makeDao(this.createObject(id), Update.class, "#" + id);
    }

    @Override
    public Search createSearch(String name) throws EternaException {
        return (Search) this.makeDao(this.find(name), Search.class, name);
    }

    @Override
    public Search createSearch(int id) throws EternaException {
        return (Search) this.makeDao(this.createObject(id), Search.class, "#" + id);
    }

    @Override
    public SearchAttributes getSearchAttributes() throws EternaException {
        Object attrs = this.attributes.getAttribute(SEARCH_ATTRIBUTES_FLAG);
        if (attrs instanceof SearchAttributes) {
            return (SearchAttributes) attrs;
        }
        if (this.shareFactory != null) {
            return this.shareFactory.getSearchAttributes();
        }
        synchronized (this) {
            attrs = this.attributes.getAttribute(SEARCH_ATTRIBUTES_FLAG);
            if (!(attrs instanceof SearchAttributes)) {
                try {
                    attrs = SearchAttributes.class.newInstance();
                } catch (Exception ex) {
                    throw new EternaException("Can't create the default SearchAttributes.", ex);
                }
                this.attributes.setAttribute(SEARCH_ATTRIBUTES_FLAG, attrs);
            }
        }
        return (SearchAttributes) attrs;
    }

    @Override
    public List<?> getConditionBuilderList(String name) throws EternaException {
        Object obj = this.find(name);
        if (obj instanceof List) {
            return (List<?>) obj;
        }
        if (obj instanceof String) {
            List<Object> result = new ArrayList<Object>();
            for (String n : ((String) obj).split(",")) {
                if (n.trim().length() > 0) {
                    result.add(this.createObject(n.trim()));
                }
            }
            return result;
        }
        if (obj == null) {
            throw new EternaException("Not found condition builder list [" + name + "].");
        }
        throw new EternaException("The object [" + name + "] isn't a condition builder list.");
    }

    @Override
    public DataPrinter getDataPrinter(String name) throws EternaException {
        Object obj = this.find(name);
        if (obj == null) {
            // nothing configured: a plain JSON printer kept under that name
            DataPrinterImpl p = new DataPrinterImpl();
            p.setName(name);
            this.registerObject(name, p);
            obj = p;
        }
        return (DataPrinter) obj;
    }

    @Override
    public StringCoder getStringCoder(String name) throws EternaException {
        Object obj = this.find(name);
        if (obj == null) {
            StringCoderImpl c = new StringCoderImpl();
            c.setName(name);
            this.registerObject(name, c);
            obj = c;
        }
        return (StringCoder) obj;
    }

    @Override
    public Object getAttribute(String name) throws EternaException {
        return this.attributes.getAttribute(name);
    }

    @Override
    public Object setAttribute(String name, Object value) throws EternaException {
        return this.attributes.setAttribute(name, value);
    }

    @Override
    public Object removeAttribute(String name) throws EternaException {
        return this.attributes.removeAttribute(name);
    }

    @Override
    public String[] getAttributeNames() throws EternaException {
        return this.attributes.getAttributeNames();
    }

    @Override
    public synchronized void destroy() {
        this.objects.clear();
        this.names.clear();
        this.ids.clear();
        this.initialized.clear();
    }

    private String getId() {
        return this.container == null ? "" : this.container.getId();
    }

    @Override
    public String toString() {
        return "EternaFactory[" + this.getId() + "]";
    }
}
