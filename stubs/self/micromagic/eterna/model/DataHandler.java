// Stand-in for Eterna (self.micromagic), which no registry serves: reads a value from a named data map by a "map.key" config.
package self.micromagic.eterna.model;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import self.micromagic.eterna.share.EternaException;

/**
 * Config "MAP" gives the whole map, "MAP.KEY" (or "MAP:KEY") the value of KEY in it. MAP is one of
 * param / attr / session / data (AppData.maps 0..3), cookie (the request cookies; a value put in it is
 * sent as a cookie), or a name given to registerMapGetter.
 */
public class DataHandler {

    private static final Map<String, MapGetter> getters = new HashMap<String, MapGetter>();

    private static final String COOKIE_MAP = "self.micromagic.eterna.cookieMap";

    private final String caption;
    private final boolean needMainName;
    private final boolean readOnly;

    private String config;
    private String mapName;
    private String key;
    private MapGetter getter;

    /**
     * @param caption       what this handler is for (used in error messages)
     * @param needMainName  the config must name a map (a bare key isn't taken as a data map key)
     * @param readOnly      the handler only reads (setData is refused)
     */
    public DataHandler(String caption, boolean needMainName, boolean readOnly) {
        this.caption = caption;
        this.needMainName = needMainName;
        this.readOnly = readOnly;
    }

    public static synchronized void registerMapGetter(String name, MapGetter getter) {
        getters.put(name, getter);
    }

    private static synchronized MapGetter findGetter(String name) {
        return getters.get(name);
    }

    public String getConfig() {
        return this.config;
    }

    public void setConfig(String config) throws EternaException {
        if (config == null || config.trim().length() == 0) {
            throw new EternaException("Empty config for data handler [" + this.caption + "].");
        }
        String c = config.trim();
        int index = -1;
        for (int i = 0; i < c.length(); i++) {
            char ch = c.charAt(i);
            if (ch == '.' || ch == ':') {
                index = i;
                break;
            }
        }
        String name = index == -1 ? c : c.substring(0, index);
        String k = index == -1 ? null : c.substring(index + 1);
        MapGetter g = null;
        if (!isBuiltIn(name)) {
            g = findGetter(name);
            if (g == null) {
                if (this.needMainName || index != -1) {
                    throw new EternaException("Unknown map [" + name + "] in config [" + config
                            + "] of data handler [" + this.caption + "].");
                }
                // a bare key of the data map
                k = name;
                name = "data";
            } else if (g.needInit()) {
                g = g.init();
            }
        }
        this.config = config;
        this.mapName = name;
        this.key = k;
        this.getter = g;
    }

    private static boolean isBuiltIn(String name) {
        return "param".equals(name) || "attr".equals(name) || "session".equals(name) || "data".equals(name)
                || "cookie".equals(name);
    }

    public String getMapName() {
        return this.mapName;
    }

    public String getKey() {
        return this.key;
    }

    /** The map this handler reads in the request data. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(AppData data) {
        if (this.mapName == null) {
            throw new EternaException("The data handler [" + this.caption + "] isn't configured.");
        }
        if (this.getter != null) {
            return this.getter.getMap(data);
        }
        if ("param".equals(this.mapName)) {
            return data.getRequestParameterMap();
        } else if ("attr".equals(this.mapName)) {
            return data.getRequestAttributeMap();
        } else if ("session".equals(this.mapName)) {
            return data.getSessionAttributeMap();
        } else if ("data".equals(this.mapName)) {
            return data.dataMap;
        }
        Map<String, Object> cookies = data.getSpcialDataMap(COOKIE_MAP);
        if (cookies == null) {
            cookies = new CookieMap(data);
            data.setSpcialDataMap(COOKIE_MAP, cookies);
        }
        return cookies;
    }

    /** The whole map (config without key) or the key's value; remove takes the value out of the map. */
    public Object getData(AppData data, boolean remove) throws EternaException {
        Map<String, Object> map = this.getMap(data);
        if (this.key == null) {
            return map;
        }
        if (map == null) {
            return null;
        }
        return remove ? map.remove(this.key) : map.get(this.key);
    }

    /** Puts a value at the key. */
    public void setData(AppData data, Object value) throws EternaException {
        if (this.readOnly || this.key == null) {
            throw new EternaException("The data handler [" + this.caption + "] can't set [" + this.config + "].");
        }
        this.getMap(data).put(this.key, value);
    }

    /** The request cookies (name to value); a put also adds the cookie to the response. */
    private static class CookieMap extends HashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        private final transient AppData data;

        CookieMap(AppData data) {
            this.data = data;
            HttpServletRequest req = data.getHttpServletRequest();
            Cookie[] arr = req == null ? null : req.getCookies();
            if (arr != null) {
                for (Cookie c : arr) {
                    super.put(c.getName(), c.getValue());
                }
            }
        }

        @Override
        public Object put(String name, Object value) {
            HttpServletResponse resp = this.data.getHttpServletResponse();
            if (resp != null && value != null) {
                Cookie c = new Cookie(name, value.toString());
                String root = this.data.contextRoot;
                c.setPath(root == null || root.length() == 0 ? "/" : root);
                resp.addCookie(c);
            }
            return super.put(name, value);
        }
    }
}
