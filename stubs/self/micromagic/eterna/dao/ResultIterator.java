// Stand-in for Eterna (self.micromagic), which no registry serves: the rows of a query result, with paging info.
package self.micromagic.eterna.dao;

import java.sql.SQLException;
import java.util.Iterator;

import self.micromagic.eterna.share.EternaException;

public interface ResultIterator extends Iterator<ResultRow>
{
    ResultMetaData getMetaData() throws EternaException, SQLException;

    boolean hasNextRow() throws EternaException, SQLException;

    ResultRow nextRow() throws EternaException, SQLException;

    /**
     * The row that the last nextRow() gave, null before the first.
     */
    ResultRow getCurrentRow() throws EternaException, SQLException;

    /**
     * The row that is <code>num</code> rows after the current one (1 is the next), null past the end;
     * doesn't move the iterator.
     */
    ResultRow preFetch(int num) throws EternaException, SQLException;

    /**
     * Count of rows in this result (this page), -1 when unknown.
     */
    int getCount() throws EternaException, SQLException;

    /**
     * Count of all rows of the query (all pages), when isTotalCountAvailable().
     */
    int getTotalCount() throws EternaException, SQLException;

    boolean isTotalCountAvailable() throws EternaException, SQLException;

    /**
     * Whether the query has rows after this page.
     */
    boolean hasMoreRecord() throws EternaException, SQLException;

    /**
     * A new iterator over the same rows, positioned at the start (null if not possible).
     */
    ResultIterator copy() throws EternaException;

    /**
     * Releases the statement a held result still keeps.
     */
    void close() throws EternaException, SQLException;
}
