/*
 * Carries the per-call settings for a database read or write: a parameter map, paging, total-count
 * mode, display and order column strings, indexed dynamic sub-scripts and an optional data source
 * id. Paging state lives in pageNum and pageSize, and pageSize doubles as a mode flag: 1000 means
 * never set, negative values mean all rows, and -2 also means auto close. Parameters may be a
 * caller's map or a bean wrapped as a map. addParam swaps in a private HashMap copy when the
 * current map cannot take the write, so from then on the caller's object is left alone.
 */
package com.solrifen.emap.dao;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.PlatformEnv;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import self.micromagic.cg.BeanMap;
import self.micromagic.cg.BeanTool;
import self.micromagic.cg.CellAccessInfo;
import self.micromagic.eterna.search.SearchAttributes;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.Utility;
import self.micromagic.util.container.RequestParameterMap;
import self.micromagic.util.ref.ObjectRef;

/**
 * 数据库读写参数对象.
 * <p>分页起始页为PAGE_START_NUM,pageNum=n表示要显示第n页,如果不分页,或者查询全部记录时,pageNum=-1
 */
public class DaoParam {
    private static final Logger LOG = EmapTool.createSlf4jLogger();
    /** 页默认显示的尺寸. */
    public static final int DEFAULT_PAGE_SIZE = 15;
    /**
     * 查询记录总数的模式, 不查询记录总数.
     */
    public static final Integer TOTAL_COUNT_MODEL_NONE = Integer.valueOf(-2);
    /**
     * 查询记录总数的模式, 执行查询记录总数语句.
     */
    public static final Integer TOTAL_COUNT_MODEL_COUNT = Integer.valueOf(-3);
    /**
     * 查询记录总数的模式, 自动判断是否需要查询记录总数.
     */
    public static final Integer TOTAL_COUNT_MODEL_AUTO = Integer.valueOf(-1);
    /**
     * 查询分页起始页值
     */
    public static final int PAGE_START_NUM;
    /**
     * 查询配置的标签名
     */
    public static final String QUERY_SETTING_FLAG;
    private static final String EC_PAGE_SIZE = "#E2140200031";
    private Map<String, Object> params;
    /**
     * -1 means no paging; setPageNum stores either a value at or above PAGE_START_NUM or -1.
     */
    private int pageNum = -1;
    /**
     * Starts at 1000, a value setPageSize cannot produce because it caps at 999, so setPageNum can
     * recognise an untouched size and swap in DEFAULT_PAGE_SIZE; -1 and -2 are the all-row modes
     * set by setAllRow.
     */
    private int pageSize = 1000;
    private boolean onlyTotalCount;
    private String columns;
    private String orders;
    /**
     * Dynamic sub-script values keyed by index; null until setSubScript first runs and again after
     * clearSubs.
     */
    private Map<Integer, Object> subs;
    /**
     * 查询记录总数的模式
     */
    private Integer totalCountModel;
    /**
     * 数据源Id
     */
    private String dataSourceId;
    ObjectRef defaultPageSize;
    static {
        // Fallbacks used when the global factory or its search attributes cannot be read; the
        // failure is only logged, so class initialisation still completes.
        int defaultStart = 1;
        String querySetting = "querySetting";
        try {
            EternaFactory factory = PlatformEnv.getGlobalEternaFactory();
            SearchAttributes attrs = factory.getSearchAttributes();
            defaultStart = attrs.pageStart;
            querySetting = attrs.querySettingTag;
        } catch (Exception ex) {
            EmapTool.getLog().error("Error in get page start.", ex);
        }

        PAGE_START_NUM = defaultStart;
        QUERY_SETTING_FLAG = querySetting;
    }

    /**
     * 默认在调用时会自动创建一个map.
     *
     * @return 返回进行读写操作时使用的参数对象.
     */
    public Map<String, Object> getParams() {
        return getParams(true);
    }

    /**
     * 获取参数对象.
     *
     * @param create 若为<code>true</code>,则在参数对象为null时会自动创建一个新的对象
     * @return 返回进行读写操作时使用的参数对象
     */
    public Map<String, Object> getParams(boolean create) {
        // Reads the field once; with create false a null map is returned as is, so callers must
        // handle null.
        Map<String, Object> tmp = this.params;
        if (tmp == null && create) {
            tmp = new HashMap<>();
            this.params = tmp;
        }
        return tmp;
    }

    /**
     * 设置参数对象.
     *
     * @param bean 可以是bean也可以是map
     * @throws IllegalArgumentException 输入的参数类型不正确
     */
    public void setParams(Object bean) throws IllegalArgumentException {
        if (bean == null) {
            this.params = null;
        } else if (bean instanceof Map) {
            // The map is kept by reference, not copied, so until addParam has to copy it, added
            // parameters go into the caller's own map.
            this.params = (Map) bean;
        } else {
            // Non-map objects must pass the bean check and are then wrapped by
            // BeanTool.getBeanMap, so parameter lookups read the bean's properties.
            if (!BeanTool.checkBean(bean.getClass())) {
                throw new IllegalArgumentException("The type [" + bean.getClass() + "] is't bean.");
            }
            this.params = BeanTool.getBeanMap(bean);
        }
    }

    /**
     * 设置参数对象.
     *
     * @param param 属性名与属性值的映射关系
     */
    public void setParams(Map<String, ?> param) {
        // Same reference-keeping rule as the Object overload; a null argument clears the
        // parameters.
        this.params = (Map) param;
    }

    /**
     * 添加一个参数,若参数没有初始化过,会自动用map初始化.
     *
     * @param key   参数名
     * @param value 参数值
     */
    public void addParam(String key, Object value) {
        Map<String, Object> tmp = getParams(true);
        // The copy is made before the write, so a read-only or unsuitable map is replaced by a
        // HashMap holding its entries and the original map is not written.
        if (needCopyMap(key, value, tmp)) {
            tmp = new HashMap(tmp);
            this.params = tmp;
        }
        try {
            tmp.put(key, value);
        } catch (UnsupportedOperationException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("The map [" + tmp.getClass() + "] can't modify.", ex);
            }
            tmp = new HashMap(tmp);
            tmp.put(key, value);
            this.params = tmp;
        }
    }

    /**
     * Decides from the concrete map type whether a put would fail or be unsuitable. A HashMap
     * never needs copying. A RequestParameterMap accepts only null or String values, and only when
     * it is not read-only; any other value forces a copy. A BeanMap needs a copy when the key has
     * no cell or its cell has no write processor, as with a read-only property. Nested classes of
     * java.util.Collections, such as unmodifiable or singleton maps, are matched by class-name
     * prefix. Every other map is written directly.
     */
    private static boolean needCopyMap(String key, Object value, Map<String, Object> map) {
        if (map instanceof HashMap) {
            return false;
        }
        if (map instanceof RequestParameterMap) {
            if (value == null || value instanceof String) {
                return ((RequestParameterMap) map).isReadOnly();
            }
            return true;
        }
        if (map instanceof BeanMap) {
            CellAccessInfo info = ((BeanMap) map).getCellAccessInfo(key);
            return (info == null || info.cellDescriptor.getWriteProcesser() == null);
        }
        String mapType = map.getClass().getName();
        return mapType.startsWith("java.util.Collections$");
    }

    /**
     * 清除所有的参数.
     */
    public void clearParams() {
        this.params = null;
    }

    /**
     * 获取分页页码，起始页为PAGE_START_NUM,如果是不分页或者显示全部则值为-1.
     *
     * @return 返回要把结果分成若干页时要显示的页码
     */
    public int getPageNum() {
        return this.pageNum;
    }

    /**
     * 设置分页页码.
     *
     * @param num 要显示的页码,起始页为PAGE_START_NUM.如果小于起始页,则表示不分页
     */
    public void setPageNum(int num) {
        // Example with PAGE_START_NUM 1: setPageNum(3) stores 3 and, if the size is still the
        // initial 1000, sets it to 15; setPageNum(0) stores -1 and leaves the size alone.
        if (num >= PAGE_START_NUM) {
            this.pageNum = num;
            if (this.pageSize == 1000) {
                this.pageSize = DEFAULT_PAGE_SIZE;
            }
        } else {
            this.pageNum = -1;
        }
    }

    /**
     * 获取每页显示的尺寸.
     *
     * @return 返回每页显示的尺寸
     */
    public int getPageSize() {
        return this.pageSize;
    }

    /**
     * 设置分页的每页显示尺寸.
     *
     * @param size 每页的尺寸
     */
    public void setPageSize(int size) {
        // Non-positive sizes are logged and ignored, so -1 and -2 can only come from setAllRow or
        // setPageSizeByDefault. Sizes of 1000 or more become 999: for example, 5000 is stored as
        // 999 with a warning, which keeps 1000 reserved as the unset marker.
        if (size > 0) {
            if (size >= 1000) {
                this.pageSize = 999;
                LOG.warn(EC_PAGE_SIZE + " Too large page size [" + size + "], change to [" + this.pageSize + "].");
            } else {
                this.pageSize = size;
            }

        } else {
            LOG.error(EC_PAGE_SIZE + " Wrong page size [" + size + "], so ignore it.");
        }
    }

    /**
     * Skips the range checks of setPageSize and stores the size exactly as given.
     */
    void setPageSizeByDefault(int size) {
        this.pageSize = size;
    }

    /**
     * 判断是否需要显示全部记录.
     *
     * @return 若为<code>true</code>, 则表示要显示全部记录.
     */
    public boolean isAllRow() {
        // True for both all-row values, -1 and -2.
        return (this.pageSize < 0);
    }

    /**
     * 表示是否支持自动关闭.
     * @return 若为<code>true</code>, 则表示支持自动关闭
     */
    public boolean isAutoClose() {
        // Only -2, from setAllRow(true, true), passes this test, and that value also counts as
        // all-row.
        return (this.pageSize < -1);
    }

    /**
     * 设置是否显示全部记录.
     *
     * @param all <code>true</code>表示显示全部记录,<code>false</code>表示分页显示
     */
    public void setAllRow(boolean all) {
        setAllRow(all, false);
    }

    public void setAllRow(boolean all, boolean autoClose) {
        // Passing false resets the size to DEFAULT_PAGE_SIZE rather than to the initial 1000, so a
        // later setPageNum will not change it.
        this.pageSize = (all ? (autoClose ? -2 : -1) : DEFAULT_PAGE_SIZE);
    }

    /**
     * 获取查询记录总数的模式.
     *
     * @return 查询记录总数的模式, 如TOTAL_COUNT_MODEL_NONE等
     */
    public Integer getTotalCountModel() {
        return this.totalCountModel;
    }

    /**
     * 设置查询记录总数的模式.
     *
     * @param model 查询记录总数的模式, 如TOTAL_COUNT_MODEL_NONE, TOTAL_COUNT_MODEL_COUNT,
     *              TOTAL_COUNT_MODEL_AUTO
     */
    public void setTotalCountModel(Integer model) {
        this.totalCountModel = model;
    }

    /**
     * 判断是否只查询记录总数.
     *
     * @return 若为<code>true</code>, 则表示只查询记录总数。
     */
    public boolean isOnlyTotalCount() {
        return this.onlyTotalCount;
    }

    /**
     * 设置是否只查询记录总数.
     *
     * @param only <code>true</code>表示只查询记录总数
     */
    public void setOnlyTotalCount(boolean only) {
        this.onlyTotalCount = only;
    }

    /**
     * 设置要显示的字段
     *
     * @param config 字段标识串
     */
    public void setDisplayColumns(String config) {
        this.columns = config;
    }

    /**
     * 获取要显示的字段.
     *
     * @return 返回要显示的字段.
     */
    public String getDisplayColumns() {
        return this.columns;
    }

    /**
     * 设置排序的字段列表
     *
     * @param config 字段标识串
     */
    public void setOrderColumns(String config) {
        this.orders = config;
    }

    /**
     * 获取排序的字段列表.
     *
     * @return 返回排序的字段列表.
     */
    public String getOrderColumns() {
        return this.orders;
    }

    /**
     * 设置动态参数的值.
     *
     * @param index  动态参数的index
     * @param script 动态参数的脚本值
     */
    public void setSubScript(int index, Object script) {
        // A repeated index replaces the script stored earlier for it.
        if (this.subs == null) {
            this.subs = new HashMap<>();
        }
        this.subs.put(Utility.createInteger(index), script);
    }

    public Map<Integer, Object> getSubs() {
        return this.subs;
    }

    /**
     * 清除所有设置的动态参数.
     */
    public void clearSubs() {
        this.subs = null;
    }

    /**
     * 获取指定的数据源Id
     */
    public String getDataSourceId() {
        return dataSourceId;
    }

    /**
     * 使用这个数据源Id
     */
    public void setDataSourceId(String dsId) {
        this.dataSourceId = dsId;
    }
}
