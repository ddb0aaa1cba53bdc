/*
 * Hooks on a Dao: afterInit returns a listener, and beforeExecute gets the Dao and its Connection.
 */
package com.solrifen.emap.base.platform;

import java.sql.Connection;
import java.sql.SQLException;

import self.micromagic.eterna.dao.Dao;

public interface IDaoListener {

  IDaoListener afterInit(Dao dao);

  boolean beforeExecute(Dao dao, Connection conn) throws SQLException;

}
