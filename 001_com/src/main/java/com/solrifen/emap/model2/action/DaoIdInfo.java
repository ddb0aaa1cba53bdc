/*
 * Chooses which DAO id to use per database. specialDaoIds maps a database name to a DAO id, and
 * any database without an entry falls back to the id of the base DAO. The id for the app's own
 * data source is resolved once in the constructor; getDaoId looks up again only when the param
 * names a data source.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.dao.ds.InitialDataSource;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.Map;

import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.StringTool;

class DaoIdInfo {

    private final int firstId;
    private final int defaultId;
    private final Map<String, Integer> specialDaoIds;

    public DaoIdInfo(Map<String, Integer> specialDaoIds, Dao base, IEmapApp app) {
        EternaFactory factory = base.getFactory();
        this.defaultId = factory.findObjectId(base.getName());
        this.specialDaoIds = specialDaoIds;

        // With no special map, every lookup yields the base DAO id.
        if (specialDaoIds == null) {
            this.firstId = defaultId;
        } else {
            String dbName = InitialDataSource.getDataBaseName(app.getDataSourceId());
            Integer tmpId = specialDaoIds.get(dbName);
            this.firstId = tmpId == null ? defaultId : tmpId.intValue();
        }
    }

    public int getDaoId(DaoParam param) {
        // Example: with {dbA=12}, a param whose data source resolves to dbA gives 12, one
        // resolving to dbB gives defaultId, and a null param or empty data source id gives
        // firstId.
        String dsId = specialDaoIds == null || param == null ? null : param.getDataSourceId();
        int result;
        if (StringTool.isEmpty(dsId)) {
            result = this.firstId;
        } else {
            String dbName = InitialDataSource.getDataBaseName(dsId);
            Integer tmpId = specialDaoIds.get(dbName);
            result = tmpId == null ? defaultId : tmpId.intValue();
        }
        return result;
    }

}
