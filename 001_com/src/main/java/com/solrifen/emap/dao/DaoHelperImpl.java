/*
 * Prepares a dao's dynamic subs for each execution: search conditions, caller-set subs, and
 * row-permission conditions for users who are not admins. initialize loads the row-permission
 * settings and resolves the condition configs. checkPermissionSub, called per sub index, marks
 * each row-permission index it handles and merges the permission sub into it; fillSubScript then
 * fills conditions and caller subs and blanks any row-permission index left unmarked. copyValues
 * lets another helper reuse this setup.
 */
package com.solrifen.emap.dao;

import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.model2.impl.RowPermissionAgent;
import com.solrifen.emap.mvc.CurrentThread;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.dao.preparer.PreparerManager;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;

class DaoHelperImpl implements IDaoHelper {

   /**
    * 动态条件的管理者
    */
   private ConditionManager conditionManager;
   /**
    * 是否启用了列权限
    */
   private boolean colPermission;
   /**
    * 行权限情况
    */
   private Map<Integer, Boolean> rowPermissionIndexInfo;
   /**
    * 行权限相关的主数据信息
    */
   private DataInfo mainDataInfo;
   /**
    * 行权限代理实体
    */
   private RowPermissionAgent agent;
   /**
    * 应用，数据权限时使用
    */
   private IEmapApp app;
   /**
    * 行权限语句
    */
   private SubScript rowPermissionSub;
   /**
    * 某些动态关键字
    */
   private Map<String, Integer> specialIds;
   private final IEmapDao dao;
   /**
    * 0-查询；1-其他
    */
   private final int daoType;

   public DaoHelperImpl(IEmapDao dao) {
      this.dao = dao;
      // Only "query" maps to 0; "update" and every other type map to 1.
      String tmpType = dao.getType();
      if ("query".equals(tmpType)) {
         this.daoType = 0;
      } else if ("update".equals(tmpType)) {
         this.daoType = 1;
      } else {
         this.daoType = 1;
      }
   }

   @Override
   public void initialize(EternaFactory factory) {
      this.colPermission = false;
      this.rowPermissionIndexInfo = DaoTool.getRowPermissionIndexInfo(this.dao);
      // Permission data is loaded only when the dao has row-permission indexes, and the app only
      // when an agent is configured.
      if (this.rowPermissionIndexInfo != null) {
         this.mainDataInfo = (DataInfo) this.dao.getAttribute("mainDataInfo");
         this.agent = (RowPermissionAgent) this.dao.getAttribute("rowPermissionAgent");
         if (this.agent != null) {
            FactoryContainer container = factory.getFactoryContainer();
            this.app = (IEmapApp) container.getAttribute("_app");
         }
      }
      if (this.conditionManager != null) {
         this.conditionManager.init(factory);
      }
   }

   @Override
   public SubScript checkPermissionSub(int index, String subPart, PreparerManager preparerManager) {
      if (this.rowPermissionIndexInfo != null) {
         Integer id = Integer.valueOf(index);
         Boolean flag = this.rowPermissionIndexInfo.get(id);
         if (flag != null) {
            // Marking the index TRUE keeps fillSubScript from blanking it.
            if (flag != Boolean.TRUE) {
               this.rowPermissionIndexInfo.put(id, Boolean.TRUE);
            }
            IUser user = CurrentThread.getUser();
            // With no user or a non-admin user, the permission sub is joined to the given part
            // with and; an admin, an untracked index or no row permission gives null.
            if (user == null || !user.isAdmin()) {
               return ConditionManager.mergeSubScript(makeRowPermissionSub(user),
                     new SubScript(subPart, preparerManager));
            }
         }
      }
      return null;
   }

   @Override
   public void fillSubScript(AppData appData) {
      if (this.conditionManager != null) {
         this.conditionManager.makeCondition(this.dao, appData);
      }
      // Runs after makeCondition, which skips configs whose subs the caller set, so setSubs fills
      // those; Boolean subs become empty because the condition is null.
      ConditionManager.setSubs(this.dao, appData, null);
      if (this.rowPermissionIndexInfo != null) {
         for (Map.Entry<Integer, Boolean> e : this.rowPermissionIndexInfo.entrySet()) {
            if (e.getValue() != Boolean.TRUE) {
               // 未处理的行权限位置设为空
               this.dao.setSubScript(e.getKey(), "", null);
            }
         }
      }
   }

   private SubScript makeRowPermissionSub(IUser user) {
      // The first sub built is kept and returned on later calls.
      SubScript tmp = this.rowPermissionSub;
      if (tmp != null) {
         return tmp;
      }
      if (this.agent == null) {
         tmp = DaoTool.makeRowPermissionSub(user, this.mainDataInfo, this.daoType);
      } else {
         AppData appData = AppData.getCurrentData();
         DaoParam param = (DaoParam) appData.caches[ISysConst.EMAP_PARAM];
         tmp = this.agent.makeRowPermissionSub(this.app, this.mainDataInfo, this.daoType, param, user);
      }
      // A null sub means no permission is available, and DaoTool.NO_PERMISSION is thrown.
      if (tmp == null) {
         throw DaoTool.NO_PERMISSION;
      }
      this.rowPermissionSub = tmp;
      return tmp;
   }

   @Override
   public ConditionManager getConditionManager() {
      return conditionManager;
   }

   @Override
   public void addConditionConfig(ConditionConfig conf) {
      if (conditionManager == null) {
         conditionManager = new ConditionManager();
      }
      conditionManager.addConditionConfig(conf);
   }

   @Override
   public void copyValues(IDaoHelper other) {
      // other must be a DaoHelperImpl. The row-permission map is copied because checkPermissionSub
      // writes to it; other fields are shared, and rowPermissionSub is not copied, so this helper
      // builds its own.
      DaoHelperImpl otherObj = (DaoHelperImpl) other;
      this.conditionManager = otherObj.conditionManager;
      this.colPermission = otherObj.colPermission;
      if (otherObj.rowPermissionIndexInfo != null) {
         this.rowPermissionIndexInfo = new HashMap<Integer, Boolean>(otherObj.rowPermissionIndexInfo);
      }
      this.mainDataInfo = otherObj.mainDataInfo;
      this.agent = otherObj.agent;
      this.app = otherObj.app;
      this.specialIds = otherObj.specialIds;
   }

}
