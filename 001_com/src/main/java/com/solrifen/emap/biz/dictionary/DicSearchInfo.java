/*
 * Holds the filters of one dictionary search. makeByRequest reads them once from the HTTP request
 * parameters id, name, pId, searchValue, matchType and checkParent, and the getters then expose
 * them read-only.
 */
package com.solrifen.emap.biz.dictionary;

import javax.servlet.http.HttpServletRequest;

import self.micromagic.util.StringTool;
import self.micromagic.util.converter.BooleanConverter;
import self.micromagic.util.converter.IntegerConverter;

public class DicSearchInfo
{
    private final String id;
    private final String name;
    private final String pId;
    private final String searchValue;
    private final int matchType;
    private final boolean checkParent;

    public DicSearchInfo(String id, String name, String pId, String searchValue, int matchType, boolean checkParent)
    {
        this.id = id;
        this.name = name;
        this.pId = pId;
        this.searchValue = searchValue;
        this.matchType = matchType;
        this.checkParent = checkParent;
    }

    public static DicSearchInfo makeByRequest(HttpServletRequest req)
    {
        String id = req.getParameter("id");
        String name = req.getParameter("name");
        String pId = req.getParameter("pId");
        String searchValue = req.getParameter("searchValue");

        // Returns null when no filter was given. pId is tested against null rather than emptiness,
        // so a request carrying only pId="" still yields a search object.
        if (StringTool.isEmpty(id) &&
            StringTool.isEmpty(name) &&
            pId == null &&
            StringTool.isEmpty(searchValue))
        {
            return null;
        }
        // matchType is read only when a name is given. Otherwise it stays 0, even if the request
        // carries a matchType parameter.
        int matchType = 0;
        if (! StringTool.isEmpty(name))
        {
            matchType = IntegerConverter.toInt(req.getParameter("matchType"));
        }

        // checkParent is read whether or not any other filter is present.
        boolean checkParent = BooleanConverter.toBoolean(req.getParameter("checkParent"));

        return new DicSearchInfo(id, name, pId, searchValue, matchType, checkParent);
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getParentId()
    {
        return pId;
    }

    public String getSearchValue()
    {
        return searchValue;
    }

    public int getMatchType()
    {
        return matchType;
    }

    public boolean isCheckParent()
    {
        return checkParent;
    }
}
