// Stand-in for Eterna (self.micromagic), which no registry serves: one page of a search with its paging numbers.
package self.micromagic.eterna.search;

import self.micromagic.eterna.dao.ResultIterator;

public class SearchResult
{
    public final String searchName;
    public final ResultIterator queryResult;
    public final int pageNum;
    public final int pageSize;
    public final String conditionPart;

    public SearchResult(String searchName, ResultIterator queryResult, int pageNum, int pageSize,
            String conditionPart)
    {
        this.searchName = searchName;
        this.queryResult = queryResult;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.conditionPart = conditionPart;
    }

    /**
     * Count of pages for the rows (one page for all when pageSize <= 0; -1 for an unknown count).
     */
    public static int getTotalPage(int totalCount, int pageSize)
    {
        if (totalCount <= 0)
        {
            return totalCount < 0 ? -1 : 0;
        }
        if (pageSize <= 0)
        {
            return 1;
        }
        return (totalCount + pageSize - 1) / pageSize;
    }
}
