// Stand-in for Eterna (self.micromagic), which no registry serves: date formatting helpers and per-thread copies of (not thread-safe) Format objects.
package self.micromagic.util;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.WeakHashMap;
import java.util.Map;

public class FormatTool {

    private static final ThreadLocal<Map<Format, Format>> THREAD_FORMATS = new ThreadLocal<Map<Format, Format>>() {
        protected Map<Format, Format> initialValue() {
            return new WeakHashMap<Format, Format>();
        }
    };

    private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private FormatTool() {
    }

    /** A clone of the given format owned by the current thread (the same clone on every call). */
    @SuppressWarnings("unchecked")
    public static <T extends Format> T getThreadFormat(T format) {
        if (format == null) {
            return null;
        }
        Map<Format, Format> formats = THREAD_FORMATS.get();
        Format r = formats.get(format);
        if (r == null) {
            r = (Format) format.clone();
            formats.put(format, r);
        }
        return (T) r;
    }

    /** "yyyy-MM-dd HH:mm:ss" of a Date or a Number (millis); null gives null. */
    public static String formatDatetime(Object date) {
        return format(DATETIME_FORMAT, date);
    }

    /** "yyyy-MM-dd HH:mm:ss.SSS" of a Date or a Number (millis); null gives null. */
    public static String formatFullDate(Object date) {
        return format(FULL_DATE_FORMAT, date);
    }

    public static String getCurrentDatetimeString() {
        return formatDatetime(new Date());
    }

    private static String format(SimpleDateFormat f, Object date) {
        if (date == null) {
            return null;
        }
        Object d = date instanceof Number ? new Date(((Number) date).longValue()) : date;
        return getThreadFormat(f).format(d);
    }

}
