/*
 * Holds one dynamic-condition setting: the search ref, the sub indexes its condition fills, the
 * parameter name for its query setting, and an optional model.
 */
package com.solrifen.emap.dao;

import com.solrifen.emap.model2.IEmapModel;

public class ConditionConfig {
	/**
	 * 查询的ref
	 */
   final String searchRef;
   /**
    * sqlsubIndex
    */
   final int[] subIndexes;
   /**
    * 参数名称
    */
   final String paramName;
   /**
    * Stays -1 until ConditionManager.init resolves searchRef through factory.findObjectId.
    */
   int searchIndex = -1;
   
   /**
    * 存在 searchModel 的情况<br>
    * 实体
    */
   private final IEmapModel model;

   public ConditionConfig(String searchRef, IEmapModel model, int[] subIndexList, String paramName) {
      this.searchRef = searchRef;
      this.model = model;
      this.paramName = paramName;
      this.subIndexes = subIndexList;
   }
   
   public IEmapModel getModel() {
      return model;
   }

   public int[] getSubIndexes() {
      return subIndexes;
   }

}
