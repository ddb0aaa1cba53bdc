// Stand-in for Eterna (self.micromagic), which no registry serves: holds named text sections read from a .res resource.
package self.micromagic.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Format (UTF-8 text): a line "## name" starts the section called name; the following lines,
 * up to the next "## " line, are its text (trailing blank lines dropped). Lines before the
 * first section are ignored. Loading more streams adds to (or replaces) sections.
 * In getRes(name, params, indent) each "${key}" is replaced by String.valueOf(params.get(key))
 * (left as is when params has no such key), and every line gets indent tabs in front.
 */
public class ResManager {

    private final Map<String, String> resources = new LinkedHashMap<String, String>();

    /** Reads the sections of the stream (UTF-8) and closes it; a null stream is an IOException. */
    public void load(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("The res stream is null (resource not found).");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String name = null;
            StringBuilder buf = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("## ")) {
                    this.put(name, buf);
                    name = line.substring(3).trim();
                    buf.setLength(0);
                } else if (name != null) {
                    buf.append(line).append('\n');
                }
            }
            this.put(name, buf);
        } finally {
            reader.close();
        }
    }

    private void put(String name, StringBuilder buf) {
        if (name == null) {
            return;
        }
        int end = buf.length();
        while (end > 0 && Character.isWhitespace(buf.charAt(end - 1))) {
            end--;
        }
        synchronized (this.resources) {
            this.resources.put(name, buf.substring(0, end));
        }
    }

    /** The section's text, or null when there is no such section. */
    public String getRes(String name) {
        synchronized (this.resources) {
            return this.resources.get(name);
        }
    }

    /** The section's text with parameters filled and lines indented; null when absent. */
    public String getRes(String name, Map<String, ?> params, int indentCount) {
        String text = this.getRes(name);
        if (text == null) {
            return null;
        }
        if (params != null && !params.isEmpty()) {
            StringBuilder buf = new StringBuilder(text.length() + 64);
            int pos = 0;
            int begin = text.indexOf("${");
            while (begin != -1) {
                int end = text.indexOf('}', begin + 2);
                if (end == -1) {
                    break;
                }
                String key = text.substring(begin + 2, end);
                buf.append(text, pos, begin);
                if (params.containsKey(key)) {
                    buf.append(String.valueOf(params.get(key)));
                } else {
                    buf.append(text, begin, end + 1);
                }
                pos = end + 1;
                begin = text.indexOf("${", pos);
            }
            buf.append(text.substring(pos));
            text = buf.toString();
        }
        if (indentCount > 0) {
            StringBuilder indent = new StringBuilder();
            for (int i = 0; i < indentCount; i++) {
                indent.append('\t');
            }
            text = indent + text.replace("\n", "\n" + indent);
        }
        return text;
    }

    public Set<String> getResNames() {
        synchronized (this.resources) {
            return new java.util.LinkedHashSet<String>(this.resources.keySet());
        }
    }

}
