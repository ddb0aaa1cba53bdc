/*
 * Keeps a script text and builds a DAO from it: initDao makes a query for true and an update for
 * false, sets the script as its prepared script and remembers the result. getDao returns null
 * until initDao has run, and afterwards the most recent DAO.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.dao.EmapQuery;
import com.solrifen.emap.dao.EmapUpdate;

import self.micromagic.eterna.dao.impl.BaseDao;

class SpeicalDao {

    private final String script;

    private BaseDao dao;

    public SpeicalDao(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    public BaseDao initDao(boolean queryOrUpdate) {
        BaseDao result = queryOrUpdate ? new EmapQuery() : new EmapUpdate();
        result.setPreparedScript(script);
        dao = result;
        return result;
    }

    public BaseDao getDao() {
        return dao;
    }

}
