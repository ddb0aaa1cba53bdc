// Stand-in for Eterna (self.micromagic), which no registry serves: the named objects read from config, by name/id/class.
package self.micromagic.eterna.share;

import java.util.List;

import self.micromagic.eterna.dao.Query;
import self.micromagic.eterna.dao.Update;
import self.micromagic.eterna.search.Search;
import self.micromagic.eterna.search.SearchAttributes;
import self.micromagic.eterna.view.DataPrinter;
import self.micromagic.eterna.view.StringCoder;

public interface EternaFactory {

    /** The name of the factory attribute that may hold this factory's SearchAttributes. */
    String SEARCH_ATTRIBUTES_FLAG = "search.attributes";

    FactoryContainer getFactoryContainer();

    /**
     * The object of the name: this factory's, else the share factory's; a name "KEY:NAME" asks the
     * ExtObjectFinder held in the attribute "ext.KEY" (of this factory, its container or a share one).
     * Throws EternaException when nothing has the name.
     */
    Object createObject(String name) throws EternaException;

    /** The object of an id given by findObjectId. */
    Object createObject(int id) throws EternaException;

    /** The id of the name (share factory objects get ids above the local range); throws if not found. */
    int findObjectId(String name) throws EternaException;

    /** Count of this factory's own objects (ids 0..count-1). */
    int getObjectCount();

    /** Names of this factory's objects that are instances of the class (in registration order). */
    String[] getObjectNames(Class<?> type);

    /** True when createObject(name) hands out the same object every time. */
    boolean isSingleton(String name) throws EternaException;

    /** Registers an object under its getName(); it's initialized at once when the factory already is. */
    void registerObject(Object obj) throws EternaException;

    /** Registers an object under the given name. */
    void registerObject(String name, Object obj) throws EternaException;

    /** A fresh Query made by the registered query generator of the name. */
    Query createQuery(String name) throws EternaException;

    Query createQuery(int id) throws EternaException;

    Update createUpdate(String name) throws EternaException;

    Update createUpdate(int id) throws EternaException;

    Search createSearch(String name) throws EternaException;

    Search createSearch(int id) throws EternaException;

    SearchAttributes getSearchAttributes() throws EternaException;

    /** The condition builders of a named list (an object that is a List, or a comma separated text of builder names). */
    List<?> getConditionBuilderList(String name) throws EternaException;

    DataPrinter getDataPrinter(String name) throws EternaException;

    StringCoder getStringCoder(String name) throws EternaException;

    Object getAttribute(String name) throws EternaException;

    Object setAttribute(String name, Object value) throws EternaException;

    Object removeAttribute(String name) throws EternaException;

    String[] getAttributeNames() throws EternaException;

    /** Calls initialize(this) on every registered EternaObject (objects registered meanwhile included). */
    void initialize() throws EternaException;

    void destroy();
}
