// Stand-in for Eterna (self.micromagic), which no registry serves: general helpers (stream copy, equality, settings access through the global PropertiesManager).
package self.micromagic.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Utility {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    public static final Integer INTEGER_0 = Integer.valueOf(0);

    private static volatile PropertiesManager propertiesManager;

    private Utility() {
    }

    /** The global settings (created on first use, see PropertiesManager.createGlobal). */
    public static PropertiesManager getPropertiesManager() {
        PropertiesManager tmp = propertiesManager;
        if (tmp == null) {
            synchronized (Utility.class) {
                tmp = propertiesManager;
                if (tmp == null) {
                    propertiesManager = tmp = PropertiesManager.createGlobal();
                }
            }
        }
        return tmp;
    }

    public static String getProperty(String name) {
        return getPropertiesManager().getProperty(name);
    }

    public static void setProperty(String name, String value) {
        getPropertiesManager().setProperty(name, value);
    }

    public static void removeProperty(String name) {
        getPropertiesManager().removeProperty(name);
    }

    /** Loads the stream (properties format) into props and closes it; a null stream is ignored. */
    public static void loadProperties(Properties props, InputStream in) throws IOException {
        if (in == null) {
            return;
        }
        try {
            props.load(in);
        } finally {
            in.close();
        }
    }

    /** Copies all bytes; neither stream is closed. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int count;
        while ((count = in.read(buf)) != -1) {
            out.write(buf, 0, count);
        }
    }

    public static boolean objectEquals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public static Integer createInteger(int i) {
        return Integer.valueOf(i);
    }

}
