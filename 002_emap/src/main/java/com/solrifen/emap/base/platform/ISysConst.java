/*
 * Shared constants: two marker strings, the NULL_USER sentinel, a set of small integer keys and
 * error code strings. NULL_USER is a bare Object, so it can only be matched by identity.
 */
package com.solrifen.emap.base.platform;

public interface ISysConst {

    public static final String IGNORE = "ignore";

    public static final String UNKNOW_FLAG1 = "<unknow>";


    /**
     * 空用户的占位用户对象.
     */
    public static final Object NULL_USER = new Object();


    /**
     * 安全用户Key.
     */
    public static final int AUTH_USER = 0;

    /**
     * 执行Action的环境信息.
     */
    public static final int ENVIROMENT_INFO = 1;

    public static final int TIME_LOG = 2;


    public static final int NOW_DS_SERVICE = 3;

    /**
     * 存储当前执行的EmapAction.
     */
    public static final int EMAP_ACTION = 3;


    public static final int EMAP_PARAM = 4;


    /**
     * 当前使用的事务容器key.
     */
    public static final int TRANSACTION_CONTAINER = 5;
    
    public static final int EXT_INFO = 6;
    
    public static final int PRE_GUID = 7;

    /**
     * 当前应用的缓存Key.
     */
    public static final int CURRENT_APP = 10;

    /**
     * 当前执行的动作的特殊操作对象.
     */
    public static final int SPECIAL_OPT_OBJ = 12;

    public static final int ACTION_FLOW_STACK = 13;

    public static final int THREAD_CONTEXT = 14;

    public static final int LOG_NODE = 15;


    /**
     * 文件-无法删除.
     */
    public static final String EC_FILE_DEL = "#E2140600045";
    /**
     * Codes in this group use a #E prefix followed by digits, and the last four use a {-NAME-}
     * form; they are plain strings with no behaviour attached here.
     */
    public static final String EC_FILE_MD = "#E2140600046";
    public static final String EC_FILE_OTHER = "#E2140600049";
    public static final String EC_NEED_INIT = "#E2140600016";
    public static final String EC_WRONG_INIT = "#E2140600019";
    public static final String EC_WRONG_FIELD = "#E2140600053";
    public static final String EC_WRONG_PARAM = "#E2140600056";
    public static final String EC_ALERM = "{-EMAP_ALERM-}";
    public static final String EC_ACTION_FAIL = "{-ACTION_FAIL-}";
    public static final String EC_LONG_TIME = "{-LONG_TIME-}";
    public static final String EC_EMPTY_DIC = "{-EMPTY_DIC-}";


}
