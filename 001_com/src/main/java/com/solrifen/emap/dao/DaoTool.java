package com.solrifen.emap.dao;

import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.platform.IAttrListener;
import com.solrifen.emap.base.platform.IDaoListener;
import com.solrifen.emap.model2.impl.ModelImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.impl.AbstractDao;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringTool;
import self.micromagic.util.ref.ObjectRef;

/**
 * 数据库操作对象相关的工具类.
 *
 */
public class DaoTool {

    /**
     * The constant NO_PERMISSION.
     */
    public static final EternaException NO_PERMISSION = new EternaException();

    /**
     * The Dao listener list.
     */
    private static List<IDaoListener> daoListenerList = new ArrayList<IDaoListener>();

    /**
     * The constant ATTR_DAO_LISTENER.
     */
    private static final String ATTR_DAO_LISTENER = "attr.dao.listener";


    /**
     * The constant ROW_PERMISSION_INDEX_FLAG.
     */
    public static final String ROW_PERMISSION_INDEX_FLAG = "rowPermissions";

    /**
     * The constant MAIN_DATA_INFO_FLAG.
     */
    public static final String MAIN_DATA_INFO_FLAG = "mainDataInfo";

    /**
     * 是否由代理方进行行权限处理.
     */
    public static final String ROW_PERMISSION_AGENT_FLAG = "rowPermissionAgent";

    /**
     * Instantiates a new Dao tool.
     */
    private DaoTool() {
    }

    /**
     * 获取用于行数据权限控制的参数位置.
     *
     * @param dao dao.
     * @return 行权限信息 row permission index info
     */
    public static Map<Integer,Boolean> getRowPermissionIndexInfo(Dao dao) {
        // The "rowPermissions" attribute is a comma-separated list of parameter positions. For
        // example, "2,5" gives {2=false, 5=false}. A non-numeric entry throws
        // NumberFormatException. An empty or missing attribute gives null, not an empty map.
        String indexConfig = (String) dao.getAttribute(ROW_PERMISSION_INDEX_FLAG);
        if (StringTool.isEmpty(indexConfig)) {
            return null;
        }

        String[] arr = StringTool.separateString(indexConfig, ",", true);
        Map<Integer,Boolean> result = new HashMap<Integer,Boolean>();

        for (String str : arr) {
            result.put(Integer.parseInt(str), Boolean.FALSE);
        }
        return result;
    }

    /**
     * 生成数据权限 sql片段.
     * 参数type表示需要的权限:
     *			IUser.SELECT_PERMISSION   查询权限
     *			IUser.UPDATE_PERMISSION   写权限
     * 获取行权限设置的SQL条件. 为防止SQL注入发生，所有的输入数据都作为参数传入.
     * 注：如果参数key不够用，可以在将key在外层组装成String
     *
     * @param user      用户信息
     * @param key       要判断的权限key，在dao中设置为@rowPermissionIndex，在service层为dao值
     * @param type      需要的权限
     * @return SubScript sub script
     */
    public static SubScript makeRowPermissionSub(IUser user, DataInfo key, int type) {
        // A null key means no row condition, and callers get null rather than an empty SubScript.
        if (key == null) {
            return null;
        }
        // findDataInfo may replace the key with a later link of its chain. makeRowCondition then
        // receives the link that actually matched.
        ObjectRef keyRef = new ObjectRef(key);
        DataInfo info = findDataInfo(keyRef, user);
        if (info == null) {
             return null;
        }
        List<Object> params = new ArrayList<Object>();
        String tmpScript = info.makeRowCondition(type, params, (DataInfo) keyRef.getObject(), user);
        return new SubScript(tmpScript, params);
    }

    /**
     * Find data info data info.
     *
     * @param key  the key
     * @param user the user
     * @return the data info
     */
    private static DataInfo findDataInfo(ObjectRef key, IUser user) {
        // When the key itself has no DataInfo, the getNext chain is walked in order and the first
        // match wins. Null is returned if no link matches.
        DataInfo tmpKey = (DataInfo) key.getObject();
        DataInfo info = AuthTool.getDataInfo(tmpKey, user);
        if (info == null && tmpKey != null) {
            DataInfo tmp = tmpKey.getNext();
            while (tmp != null) {
                info = AuthTool.getDataInfo(tmp, user);
                if (info != null) {
                    key.setObject(tmp);
                    return info;
                }
                tmp = tmp.getNext();
            }
        }
        return info;
    }

    /**
     * 注册一个属性监听器，使属性值在取出时可以进行计算或替换.
     * 此方法必须在服务被调用之前就调用才能生效
     *
     * @param name         属性名
     * @param attrListener 监听器
     * @see IAttrListener
     */
    public static void registerAttrListener(String name, IAttrListener attrListener) {
        ModelImpl.registerAttrListener(name, attrListener);
    }

    /**
     * 移除一个dao监听器.
     *
     * @param daoListener 监听器
     */
    public static void removeDaoListener(IDaoListener daoListener) {
        synchronized (daoListenerList) {
            daoListenerList.remove(daoListener);
        }
    }

    /**
     * 注册一个dao监听器，让所有的dao在初始化时被调用.
     *
     * @param daoListener 监听器
     */
    public static void registerDaoListener(IDaoListener daoListener) {
        if (daoListener == null) {
            return;
        }
        synchronized (daoListenerList) {
            // Registering the same listener twice (by equals) keeps a single entry.
            if (!daoListenerList.contains(daoListener)) {
                daoListenerList.add(daoListener);
            }
        }
    }

    /**
     * 注册一个dao的监听器，在执行dao的前后都可以调用此监听器.
     *
     * @param dao         dao
     * @param daoListener 监听器
     */
    public static void registerDaoListener(Dao dao, IDaoListener daoListener) {
        if (daoListener == null || dao == null) {
            return;
        }
        registerDaoListener0(dao, daoListener);
    }

    /**
     * Register dao listener.
     *
     * @param dao         dao
     * @param daoListener 监听器
     */
    private static void registerDaoListener0(Dao dao, IDaoListener daoListener) {
        synchronized (dao) {
            @SuppressWarnings({"unchecked"})
            Collection<IDaoListener> tmp = (Collection<IDaoListener>) dao.getAttribute(
                    ATTR_DAO_LISTENER);
            // A new list is built and swapped in instead of changing the stored one.
            // fireDaoBeforeExecute can then iterate without locking.
            Collection<IDaoListener> tList = new java.util.ArrayList<IDaoListener>(2);
            if (tmp != null) {
                tList.addAll(tmp);
            }
            if (!tList.isEmpty()) {
                // Re-registering an existing listener moves it to the end, so it runs after the
                // others.
                tList.remove(daoListener);
            }
            tList.add(daoListener);

            // Only AbstractDao can store the list. For other Dao implementations the listener is
            // silently dropped.
            if (dao instanceof AbstractDao) {
                ((AbstractDao) dao).setAttribute(ATTR_DAO_LISTENER, tList);
            }
        }
    }

    /**
     * Fire dao after init.
     *
     * @param dao the dao
     */
    static void fireDaoAfterInit(Dao dao) {
        // The global list stays locked while every afterInit runs. A non-null listener returned by
        // afterInit is attached to this dao only.
        synchronized (daoListenerList) {
            for (IDaoListener l : daoListenerList) {
                IDaoListener tmp = l.afterInit(dao);
                if (tmp != null) {
                    registerDaoListener0(dao, tmp);
                }
            }
        }
    }

    /**
     * 通知(修改后的)监听dao的监听器.
     *
     * @param dao dao
     * @param conn dao连接
     * @return 是否继续执行
     * @throws SQLException the SQLException
     */
    static boolean fireDaoBeforeExecute(Dao dao, Connection conn) throws SQLException {
        @SuppressWarnings({"unchecked"})
        Collection<IDaoListener> tList = (Collection<IDaoListener>) dao.getAttribute(ATTR_DAO_LISTENER);
        if (tList == null) {
            return true;
        }
        for (IDaoListener l : tList) {
            // The first listener returning false stops the remaining listeners, and the caller is
            // told not to execute.
            if (!l.beforeExecute(dao, conn)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取SQL执行日志的输出类型.
     *
     * @return 日志输出类型
     */
    public static int getGlobalLogType() {
        return BaseDaoAdapter.getGlobalLogType();
    }


    /**
     * 设置SQL执行日志的输出类型.
     *
     * @param logType 日志输出类型
     * @see DaoTool#getGlobalLogType
     */
    public static void setGlobalLogType(int logType) {
        BaseDaoAdapter.setGlobalLogType(logType);
    }

}
