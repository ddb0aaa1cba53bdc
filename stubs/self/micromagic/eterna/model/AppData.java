// Stand-in for Eterna (self.micromagic), which no registry serves: the per-thread request data (request, maps, caches, vars, log nodes).
package self.micromagic.eterna.model;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import self.micromagic.util.container.ThreadCache;

public class AppData {

    /** maps[]: the request parameters. */
    public static final int REQUEST_PARAMETER_MAP = 0;
    /** maps[]: the request attributes. */
    public static final int REQUEST_ATTRIBUTE_MAP = 1;
    /** maps[]: the session attributes. */
    public static final int SESSION_ATTRIBUTE_MAP = 2;
    /** maps[]: the data map (same object as dataMap). */
    public static final int DATA_MAP = 3;

    /** objs[]: the HttpServletRequest, the HttpServletResponse, the filter/servlet config. */
    public static final int SERVLET_REQUEST = 0;
    public static final int SERVLET_RESPONSE = 1;
    public static final int SERVLET_CONFIG = 2;

    public static final int POSITION_NONE = 0;
    public static final int POSITION_SERVLET = 1;
    public static final int POSITION_FILTER = 8;

    /** The system property with the default log type (0: no log nodes, >0: log nodes are kept and logged). */
    public static final String LOG_TYPE_PROPERTY = "eterna.app.logType";

    private static final Log LOG = LogFactory.getLog("self.micromagic.eterna.app");

    private static final ThreadLocal<AppData> current = new ThreadLocal<AppData>() {
        @Override
        protected AppData initialValue() {
            return new AppData();
        }
    };

    /** Free slots callers index by number. */
    public final Object[] caches = new Object[32];
    /** The request parameter / request attribute / session attribute / data maps. */
    @SuppressWarnings("rawtypes")
    public final Map[] maps = new Map[4];
    /** Request, response, config. */
    public final Object[] objs = new Object[4];
    /** The data map the controllers fill (maps[DATA_MAP]). */
    public Map<String, Object> dataMap;
    public int position;
    public Object export;
    public String contextRoot;

    /** The variables of the running model/expression and their values. */
    public VarCache varCache;
    public Object[] modelVars;
    public Object[] globalVars;

    private Map<String, Map> specialMaps;
    private int logType;
    private Element currentNode;

    protected AppData() {
        this.clearData();
    }

    /** The thread's data; a thread working on another's data puts it in the ThreadCache as "eterna.model.APP_DATA". */
    public static AppData getCurrentData() {
        Object shared = ThreadCache.getInstance().getProperty("eterna.model.APP_DATA");
        return shared instanceof AppData ? (AppData) shared : current.get();
    }

    private static int defaultLogType() {
        try {
            return Integer.parseInt(System.getProperty(LOG_TYPE_PROPERTY, "0").trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Resets everything for the next request of this thread. */
    public void clearData() {
        java.util.Arrays.fill(this.caches, null);
        java.util.Arrays.fill(this.maps, null);
        java.util.Arrays.fill(this.objs, null);
        this.dataMap = new HashMap<String, Object>();
        this.maps[DATA_MAP] = this.dataMap;
        this.position = POSITION_NONE;
        this.export = null;
        this.contextRoot = "";
        this.varCache = null;
        this.modelVars = null;
        this.globalVars = null;
        this.specialMaps = null;
        this.logType = defaultLogType();
        this.currentNode = null;
    }

    public HttpServletRequest getHttpServletRequest() {
        Object r = this.objs[SERVLET_REQUEST];
        return r instanceof HttpServletRequest ? (HttpServletRequest) r : null;
    }

    public HttpServletResponse getHttpServletResponse() {
        Object r = this.objs[SERVLET_RESPONSE];
        return r instanceof HttpServletResponse ? (HttpServletResponse) r : null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> map(int index) {
        if (this.maps[index] == null) {
            this.maps[index] = new HashMap<String, Object>();
        }
        return this.maps[index];
    }

    public Map<String, Object> getRequestParameterMap() {
        return this.map(REQUEST_PARAMETER_MAP);
    }

    public Map<String, Object> getRequestAttributeMap() {
        return this.map(REQUEST_ATTRIBUTE_MAP);
    }

    public Map<String, Object> getSessionAttributeMap() {
        return this.map(SESSION_ATTRIBUTE_MAP);
    }

    /** A request parameter as text (the first value of an array), null when missing. */
    public String getRequestParameter(String name) {
        Object v = this.getRequestParameterMap().get(name);
        if (v instanceof String[]) {
            String[] arr = (String[]) v;
            return arr.length == 0 ? null : arr[0];
        }
        if (v instanceof Object[]) {
            Object[] arr = (Object[]) v;
            return arr.length == 0 || arr[0] == null ? null : arr[0].toString();
        }
        return v == null ? null : v.toString();
    }

    /**
     * The client address: the first address in the proxy header (default "X-Forwarded-For", then
     * "X-Real-IP") when present, else the request's remote address; null without a request.
     */
    public String getRemoteAddr(String proxyHeader) {
        HttpServletRequest req = this.getHttpServletRequest();
        if (req == null) {
            return null;
        }
        String[] headers = proxyHeader != null ? new String[]{proxyHeader} : new String[]{"X-Forwarded-For", "X-Real-IP"};
        for (String h : headers) {
            String v = req.getHeader(h);
            if (v != null && v.trim().length() > 0 && !"unknown".equalsIgnoreCase(v.trim())) {
                int index = v.indexOf(',');
                return (index == -1 ? v : v.substring(0, index)).trim();
            }
        }
        return req.getRemoteAddr();
    }

    /** A named map of request-scoped special data, null when not set. */
    @SuppressWarnings("rawtypes")
    public Map getSpcialDataMap(String mapName) {
        return this.specialMaps == null ? null : this.specialMaps.get(mapName);
    }

    @SuppressWarnings("rawtypes")
    public void setSpcialDataMap(String mapName, Map map) {
        if (this.specialMaps == null) {
            this.specialMaps = new HashMap<String, Map>();
        }
        this.specialMaps.put(mapName, map);
    }

    public Object getSpcialData(String mapName, String key) {
        Map<?, ?> m = this.getSpcialDataMap(mapName);
        return m == null ? null : m.get(key);
    }

    @SuppressWarnings("unchecked")
    public Object addSpcialData(String mapName, String key, Object value) {
        Map<String, Object> m = this.getSpcialDataMap(mapName);
        if (m == null) {
            m = new HashMap<String, Object>();
            this.setSpcialDataMap(mapName, m);
        }
        return m.put(key, value);
    }

    /** 0: no log nodes; above 0: beginNode/endNode keep a log tree which is logged when its top node ends. */
    public int getLogType() {
        return this.logType;
    }

    /** Stops the log nodes for the rest of this request. */
    public void disableLog() {
        this.logType = 0;
        this.currentNode = null;
    }

    /** The log node open now, null when none is. */
    public Element getCurrentNode() {
        return this.logType > 0 ? this.currentNode : null;
    }

    /** Opens a log node under the current one (null when the log is off). */
    public Element beginNode(String nodeType, String name, String desc) {
        if (this.logType <= 0) {
            return null;
        }
        Element node = this.currentNode == null ? DocumentHelper.createElement(nodeType)
                : this.currentNode.addElement(nodeType);
        if (name != null) {
            node.addAttribute("name", name);
        }
        if (desc != null) {
            node.addAttribute("desc", desc);
        }
        node.addAttribute("beginTime", Long.toString(System.currentTimeMillis()));
        this.currentNode = node;
        return node;
    }

    /**
     * Closes a log node (and any left open in it): adds the used time and the error; the parent becomes
     * current. A top node is written to the log "self.micromagic.eterna.app".
     */
    public void endNode(Element node, Throwable error, Object export) {
        if (node == null || this.logType <= 0) {
            return;
        }
        String begin = node.attributeValue("beginTime");
        if (begin != null) {
            node.addAttribute("usedTime", Long.toString(System.currentTimeMillis() - Long.parseLong(begin)));
        }
        if (error != null) {
            Element e = node.addElement("error");
            e.addAttribute("type", error.getClass().getName());
            e.setText(String.valueOf(error.getMessage()));
        }
        if (export != null) {
            node.addAttribute("export", String.valueOf(export));
        }
        this.currentNode = node.getParent();
        if (this.currentNode == null && LOG.isInfoEnabled()) {
            LOG.info(node.asXML());
        }
    }
}
