// Stand-in for Eterna (self.micromagic), which no registry serves: string helpers (emptiness test, splitting, prefix/suffix handling, stream reading).
package self.micromagic.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StringTool {

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private StringTool() {
    }

    /**
     * True for null, for a CharSequence of length 0 and for any object whose toString() is empty.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        return obj.toString().length() == 0;
    }

    /**
     * Splits on any of the characters in delimiters; empty items are dropped
     * (and, with trim, items are trimmed and dropped when nothing is left).
     */
    public static String[] separateString(String str, String delimiters, boolean trim) {
        if (str == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        int len = str.length();
        int begin = 0;
        for (int i = 0; i <= len; i++) {
            if (i == len || delimiters.indexOf(str.charAt(i)) != -1) {
                String item = str.substring(begin, i);
                if (trim) {
                    item = item.trim();
                }
                if (item.length() > 0) {
                    result.add(item);
                }
                begin = i + 1;
            }
        }
        return result.toArray(EMPTY_STRING_ARRAY);
    }

    public static String[] separateString(String str, String delimiters) {
        return separateString(str, delimiters, false);
    }

    /**
     * Splits on one character; keeps empty items unless removeEmpty.
     */
    public static String[] separateString(String str, char delimiter, boolean trim, boolean removeEmpty) {
        if (str == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        int begin = 0;
        int index = str.indexOf(delimiter);
        while (true) {
            String item = index == -1 ? str.substring(begin) : str.substring(begin, index);
            if (trim) {
                item = item.trim();
            }
            if (!removeEmpty || item.length() > 0) {
                result.add(item);
            }
            if (index == -1) {
                break;
            }
            begin = index + 1;
            index = str.indexOf(delimiter, begin);
        }
        return result.toArray(EMPTY_STRING_ARRAY);
    }

    /** Same as string2Map(str, itemDelimiters, kvDelimiter, true, false, null, null). */
    public static <T> Map<String, T> string2Map(String str, String itemDelimiters, char kvDelimiter) {
        return string2Map(str, itemDelimiters, kvDelimiter, true, false, null, null);
    }

    /**
     * Parses "k1=v1;k2=v2" style text: items are split on any char of itemDelimiters, each item
     * on its first kvDelimiter (an item without it maps to ""); empty items are skipped.
     * trim trims keys and values. With needResolve each value's ${name} references are replaced
     * from resolveRes (or, when it is null, from the global settings). Entries go into result
     * (a new LinkedHashMap when null), which is returned; a null str gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> string2Map(String str, String itemDelimiters, char kvDelimiter,
            boolean trim, boolean needResolve, Map<String, ?> resolveRes, Map<String, ?> result) {
        if (str == null) {
            return null;
        }
        Map<String, Object> r = result == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) result;
        for (String item : separateString(str, itemDelimiters, false)) {
            if (trim && item.trim().length() == 0) {
                continue;
            }
            int index = item.indexOf(kvDelimiter);
            String key = index == -1 ? item : item.substring(0, index);
            String value = index == -1 ? "" : item.substring(index + 1);
            if (trim) {
                key = key.trim();
                value = value.trim();
            }
            if (needResolve) {
                value = resolve(value, resolveRes);
            }
            r.put(key, value);
        }
        return (Map<String, T>) r;
    }

    private static String resolve(String text, Map<String, ?> res) {
        int begin = text.indexOf("${");
        if (begin == -1) {
            return text;
        }
        StringBuilder buf = new StringBuilder(text.length() + 16);
        int pos = 0;
        while (begin != -1) {
            int end = text.indexOf('}', begin + 2);
            if (end == -1) {
                break;
            }
            String name = text.substring(begin + 2, end);
            Object v = res != null ? res.get(name) : Utility.getProperty(name);
            buf.append(text, pos, begin).append(v == null ? text.substring(begin, end + 1) : String.valueOf(v));
            pos = end + 1;
            begin = text.indexOf("${", pos);
        }
        return buf.append(text.substring(pos)).toString();
    }

    /** Adds the prefix when the string doesn't start with it. */
    public static String checkBegin(String str, String prefix) {
        if (str == null) {
            return prefix;
        }
        return str.startsWith(prefix) ? str : prefix.concat(str);
    }

    /** Adds the suffix when the string doesn't end with it. */
    public static String checkEnd(String str, String suffix) {
        if (str == null) {
            return suffix;
        }
        return str.endsWith(suffix) ? str : str.concat(suffix);
    }

    /** Removes the prefix (once) when the string starts with it. */
    public static String removeBegin(String str, String prefix) {
        if (str == null || prefix == null || !str.startsWith(prefix)) {
            return str;
        }
        return str.substring(prefix.length());
    }

    /** Removes the suffix (once) when the string ends with it. */
    public static String removeEnd(String str, String suffix) {
        if (str == null || suffix == null || !str.endsWith(suffix)) {
            return str;
        }
        return str.substring(0, str.length() - suffix.length());
    }

    /** Reads the whole stream as text in the given charset (the stream is not closed). */
    public static String toString(InputStream in, String charset) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utility.copyStream(in, out);
        return new String(out.toByteArray(), charset == null ? "UTF-8" : charset);
    }

    public static StringAppender createStringAppender() {
        return new StringAppender(16);
    }

    public static StringAppender createStringAppender(int capacity) {
        return new StringAppender(capacity);
    }

    /** A Writer collecting into memory; toString() gives the text written. */
    public static Writer createWriter(int capacity) {
        return new StringWriter(capacity);
    }

}
