// Stand-in for Eterna (self.micromagic), which no registry serves: the conditions handed to a search (a map by property name, or a list of ConditionInfo).
package self.micromagic.eterna.search;

import java.util.Map;

public class SearchParam
{
    /** One of SearchAttributes' queryType values (reset / clear), may be null. */
    public String queryType;
    /** Condition values by condition property name (each with its default builder). */
    public Map<String, Object> condition;
    /** ConditionInfo items and nested Object[] groups (put in brackets). */
    public Object[] conditionStruct;
}
