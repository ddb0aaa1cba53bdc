// Stand-in for Eterna (self.micromagic), which no registry serves: turns request conditions into an SQL condition, and runs its query with paging.
package self.micromagic.eterna.search;

import java.sql.Connection;
import java.sql.SQLException;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public interface Search
{
    String getName() throws EternaException;

    EternaFactory getFactory() throws EternaException;

    Object getAttribute(String name) throws EternaException;

    /**
     * The #sub index of the query that gets the condition.
     */
    int getConditionIndex() throws EternaException;

    int getConditionPropertyCount() throws EternaException;

    /**
     * The property at the index (0-based).
     */
    ConditionProperty getConditionProperty(int index) throws EternaException;

    ConditionProperty getConditionProperty(String name) throws EternaException;

    /**
     * The condition from the request: the SearchParam in the request attribute "ETERNA_ATTR_SEARCH_PARAM",
     * or else the request parameters by property name.
     */
    SearchManager getSearchManager(AppData data) throws EternaException;

    /**
     * Runs the search's query with the condition and the page of the request.
     */
    SearchResult doSearch(AppData data, Connection conn) throws EternaException, SQLException;
}
