// Stand-in for Eterna (self.micromagic), which no registry serves: keeps the latest log records (up to 1000 per named logger) in memory while enabled, and prints them as text.
package self.micromagic.util.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MemoryLogger {

    private static final int MAX_COUNT = 1000;
    private static final String DEFAULT_NAME = "";
    private static final Map<String, MemoryLogger> INSTANCES = new HashMap<String, MemoryLogger>();

    private final String name;
    private final LinkedList<String> records = new LinkedList<String>();
    private volatile boolean logValid;

    private MemoryLogger(String name) {
        this.name = name;
    }

    public static MemoryLogger getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    public static MemoryLogger getInstance(String name) {
        String key = name == null ? DEFAULT_NAME : name;
        synchronized (INSTANCES) {
            MemoryLogger r = INSTANCES.get(key);
            if (r == null) {
                r = new MemoryLogger(key);
                INSTANCES.put(key, r);
            }
            return r;
        }
    }

    public boolean isLogValid() {
        return this.logValid;
    }

    /** Enables/disables recording; disabling drops the kept records. */
    public void setLogValid(boolean logValid) {
        this.logValid = logValid;
        if (!logValid) {
            synchronized (this.records) {
                this.records.clear();
            }
        }
    }

    /** Records one log event (ignored while disabled). */
    public void afterLog(String msg, Throwable ex, String level, String threadName,
            String className, String methodName, String fileName, String lineNumber) {
        if (!this.logValid) {
            return;
        }
        StringBuilder buf = new StringBuilder(128);
        buf.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                .append(" [").append(level).append("] [").append(threadName).append("] ")
                .append(className).append('.').append(methodName)
                .append('(').append(fileName).append(':').append(lineNumber).append(") ")
                .append(msg);
        if (ex != null) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            buf.append('\n').append(sw);
        }
        synchronized (this.records) {
            this.records.add(buf.toString());
            while (this.records.size() > MAX_COUNT) {
                this.records.removeFirst();
            }
        }
    }

    /** Writes the kept records, one per line; with clear they are dropped afterwards. */
    public void printLog(Writer out, boolean clear) throws IOException {
        List<String> tmp;
        synchronized (this.records) {
            tmp = new ArrayList<String>(this.records);
            if (clear) {
                this.records.clear();
            }
        }
        for (String one : tmp) {
            out.write(one);
            out.write('\n');
        }
        out.flush();
    }

}
