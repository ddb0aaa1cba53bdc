// Stand-in for Eterna (self.micromagic), which no registry serves: a select statement returning rows through ResultIterator, with paging and total count.
package self.micromagic.eterna.dao;

import java.sql.Connection;
import java.sql.SQLException;

import self.micromagic.eterna.share.EternaException;

public interface Query extends Dao
{
    /** No total count. */
    int TOTAL_COUNT_MODEL_NONE = -1;
    /** Total count found by reading on to the end of the result. */
    int TOTAL_COUNT_MODEL_AUTO = -2;
    /** Total count found by a "select count(*)" query. */
    int TOTAL_COUNT_MODEL_COUNT = -3;

    ResultIterator executeQuery(Connection conn) throws EternaException, SQLException;

    /**
     * Rows are read while iterating; the statement is closed at the end of the rows or by close().
     */
    ResultIterator executeQueryHoldConnection(Connection conn) throws EternaException, SQLException;

    ResultReaderManager getReaderManager() throws EternaException;

    void setReaderManager(ResultReaderManager readerManager) throws EternaException;

    int getStartRow() throws EternaException;

    /**
     * The first row to return (1-based).
     */
    void setStartRow(int startRow) throws EternaException;

    int getMaxCount() throws EternaException;

    /**
     * Max rows to return, -1 for all.
     */
    void setMaxCount(int maxCount) throws EternaException;

    int getTotalCountModel() throws EternaException;

    /**
     * One of the TOTAL_COUNT_MODEL_* values, or a known total count (>= 0).
     */
    void setTotalCountModel(int totalCountModel) throws EternaException;

    /**
     * Orders by reader names; a leading '-' means descending.
     */
    void setMultipleOrder(String[] orderNames) throws EternaException;
}
