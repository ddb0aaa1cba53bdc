/*
 * Base for loading an app's extension objects. execute collects the config resources matching
 * extName under root and, only if there are any, the list of root directories, then passes both to
 * initObjs. The helpers group resources by name, chain containers from a base object through its
 * extensions, and detect duplicate ids per root. A '$' plus one character just before root in a
 * resource's root path is an extension flag that decides which extension may apply over a base.
 */
package com.solrifen.emap.pedestal.app.impl;

import com.solrifen.emap.model2.container.BaseContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.FactoryContainer;

public abstract class AbstractExtObjectHandler {

   protected String extName;
   protected String root;
   protected IEmapApp app;
   protected FactoryContainer share;

   public void execute() {

      List<ConfigResource> list = this.app.getResources(extName, root, true);
      if (list.isEmpty()) {
         return;
      }
      // The search starts at length-2 so that a trailing '/' is skipped. For example, root "a/b/"
      // gives index 1, and "b/" is then looked up under "a/". A root with no inner slash is looked
      // up from the top.
      int tmpIndex = this.root.lastIndexOf('/', this.root.length() - 2);
      List<ConfigResource> rootList;
      if (tmpIndex != -1) {
         rootList = this.app.getResources(this.root.substring(tmpIndex + 1),
               this.root.substring(0, tmpIndex + 1), false);
      } else {
         rootList = this.app.getResources(this.root, "", false);
      }
      String[] roots = new String[rootList.size()];
      Iterator<ConfigResource> itr = rootList.iterator();
      for (int i = 0; i < roots.length; i++) {
         roots[i] = itr.next().getConfig();
      }
      // 有扩展内容, 则根据资源及根目录列表进行初始化的操作
      this.initObjs(list, roots);
   }

   protected static List<ConfigResource> findByName(List<ConfigResource> src,
         String name) {
      List<ConfigResource> result = new LinkedList();
      Iterator<ConfigResource> itr = src.iterator();
      while (itr.hasNext()) {
         ConfigResource res = itr.next();
         if (name.equals(res.getName())) {
            itr.remove();
            // 将找到的插入结果集的头部
            result.add(0, res);
         }
      }
      return result;
   }

   /**
    * When the base comes from the app, the chain starts at the first resource whose flag outranks
    * the base's flag. Earlier resources are skipped, a resource with the same flag throws, and
    * null means none qualifies. Otherwise the chain starts at the first resource, which must
    * exist. Each later resource wraps the previous result.
    */
   protected BaseContainer createExtContainer(BaseContainer base, boolean baseInApp, String[] roots,
         List<ConfigResource> allSame) {
      Iterator<ConfigResource> tmpItr = allSame.iterator();
      ConfigResource nowRes = null;
      if (baseInApp) {
         ConfigResource baseRes = changeClassRes(base.getConfigResource());
         String baseRoot = findRoot(baseRes.getConfig(), roots);
         char baseFlag = getExtFlag(this.root, baseRoot);
         while (tmpItr.hasNext()) {
            ConfigResource tmpRes = tmpItr.next();
            String tmpRoot = findRoot(tmpRes.getConfig(), roots);
            char tmpFlag = getExtFlag(this.root, tmpRoot);
            if (checkExtFlag(baseFlag, tmpFlag)) {
               nowRes = tmpRes;
               break;
            }
            if (baseFlag == tmpFlag) {
               throw new EternaException("The base object and ext object can't in same ext app ["
                     + this.app.getName() + "], base [" + baseRes + "], ext [" + tmpRes + "].");
            }
         }
         if (nowRes == null) {
            return null;
         }
      } else {
         nowRes = tmpItr.next();
      }
      BaseContainer result = this.createContainer(base, nowRes);
      while (tmpItr.hasNext()) {
         result = this.createContainer(result, tmpItr.next());
      }
      return result;
   }

   protected abstract BaseContainer createContainer(BaseContainer base,
         ConfigResource res);

   /**
    * For example, root "ext/" in "x/app$1/ext/" leaves the prefix "x/app$1". Its second-last char
    * is '$', so the flag is '1'; with no '$' there, the flag is a space.
    */
   protected static char getExtFlag(String root, String absRoot) {
      String tmpRoot = "/".concat(root);
      if (absRoot.endsWith(tmpRoot)) {
         String pre = absRoot.substring(0, absRoot.length() - tmpRoot.length());
         int pos = pre.length() - 2;
         return pre.charAt(pos) == '$' ? pre.charAt(pos + 1) : ' ';
      } else {
         throw new IllegalArgumentException("Wrong root ["
               + absRoot + "] for [" + root + "].");
      }
   }

   /**
    * A base flagged '$' accepts nothing, and a '$' ext outranks any other base. Otherwise the ext
    * char must be greater than the base char; for example, base ' ' accepts ext '1'.
    */
   protected static boolean checkExtFlag(char base, char ext) {
      if (ext == '$') {
         return base != '$';
      } else {
         return ext > base && base != '$';
      }
   }

   protected ConfigResource changeClassRes(ConfigResource res) {
      if (res.getConfig().startsWith("cp:/")) {
         String path = "classes" + res.getConfig().substring(3);
         return this.app.getResource(path);
      } else {
         throw new IllegalArgumentException("Wrong config [" + res + "].");
      }
   }


   /**
    * Returns true only when this id was already recorded with the same base; otherwise it records
    * the pair. For example, (a,r1) gives false, (a,r2) gives false, and (a,r1) again gives true.
    */
   public static boolean checkDuplicate(String id, String base, Map<String, Set<String>> checkMap) {
      Set<String> tmpSet = checkMap.get(id);
      if (tmpSet == null) {
         tmpSet = new HashSet();
         tmpSet.add(base);
         checkMap.put(id, tmpSet);
         return false;
      } else {
         if (tmpSet.contains(base)) {
            return true;
         } else {
            tmpSet.add(base);
            return false;
         }
      }
   }


   protected static boolean checkDuplicate(String id, String config, String[] roots, Map<String, Set<String>> checkMap) {
      return checkDuplicate(id, findRoot(config, roots), checkMap);
   }


   /**
    * The first root that is a prefix of config wins, so the order of roots matters.
    */
   protected static String findRoot(String config, String[] roots) {
      for (String root : roots) {
         if (config.startsWith(root)) {
            return root;
         }
      }
      throw new IllegalArgumentException("Not found [" + config + "]'s root.");
   }

   protected abstract void initObjs(List<ConfigResource> list, String[] roots);

}
