// Stand-in for Eterna (self.micromagic), which no registry serves: names of the request items used by searches (page number/size, query setting, order...).
package self.micromagic.eterna.search;

/**
 * Plain public fields with the default names; a factory may hold its own instance.
 */
public class SearchAttributes
{
    /** The number of the first page. */
    public int pageStart = 1;
    public String pageNumTag = "pageNumber";
    public String pageSizeTag = "pageSize";
    public String totalCountTag = "totalCount";
    /** The request item holding the conditions (JSON list/map). */
    public String querySettingTag = "querySetting";
    /** The request item holding the order config ("+name,-name"). */
    public String orderConfigTag = "*order";
    /** The request item telling how to treat the conditions kept from before. */
    public String queryTypeTag = "queryType";
    /** queryType value: drop kept conditions and use the given ones. */
    public String queryTypeReset = "reset";
    /** queryType value: no conditions. */
    public String queryTypeClear = "clear";
}
