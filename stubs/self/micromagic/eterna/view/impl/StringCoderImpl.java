// Stand-in for Eterna (self.micromagic), which no registry serves: the plain StringCoder (JSON and HTML escaping).
package self.micromagic.eterna.view.impl;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;
import self.micromagic.eterna.view.StringCoder;

public class StringCoderImpl implements StringCoder, EternaObject {

    /** JSON escape of each char below 128 (null: written as is); PlatformEnv changes the one of '<'. */
    private static final String[] ESCAPES_JSON = new String[128];

    /** HTML escape of each char below 128 (null: written as is). */
    private static final String[] ESCAPES_HTML = new String[128];

    static {
        for (int i = 0; i < 0x20; i++) {
            ESCAPES_JSON[i] = String.format("\\u%04x", i);
        }
        ESCAPES_JSON['\b'] = "\\b";
        ESCAPES_JSON['\t'] = "\\t";
        ESCAPES_JSON['\n'] = "\\n";
        ESCAPES_JSON['\f'] = "\\f";
        ESCAPES_JSON['\r'] = "\\r";
        ESCAPES_JSON['"'] = "\\\"";
        ESCAPES_JSON['\\'] = "\\\\";
        ESCAPES_JSON[0x7f] = "\\u007f";

        ESCAPES_HTML['&'] = "&amp;";
        ESCAPES_HTML['<'] = "&lt;";
        ESCAPES_HTML['>'] = "&gt;";
        ESCAPES_HTML['"'] = "&quot;";
        ESCAPES_HTML['\''] = "&#39;";
    }

    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean initialize(EternaFactory factory) {
        return false;
    }

    @Override
    public String toJsonString(String str) {
        if (str == null) {
            return null;
        }
        StringWriter out = new StringWriter(str.length() + 16);
        try {
            this.toJsonString(out, str);
        } catch (IOException ex) {
            // a StringWriter doesn't throw
        }
        return out.toString();
    }

    @Override
    public void toJsonString(Writer out, String str) throws IOException {
        if (str == null) {
            return;
        }
        escape(out, str, ESCAPES_JSON, true);
    }

    @Override
    public String toHTML(String str) {
        if (str == null) {
            return null;
        }
        StringWriter out = new StringWriter(str.length() + 16);
        try {
            this.toHTML(out, str);
        } catch (IOException ex) {
            // a StringWriter doesn't throw
        }
        return out.toString();
    }

    @Override
    public void toHTML(Writer out, String str) throws IOException {
        if (str == null) {
            return;
        }
        escape(out, str, ESCAPES_HTML, false);
    }

    private static void escape(Writer out, String str, String[] table, boolean json) throws IOException {
        int last = 0;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            String rep;
            if (c < 128) {
                rep = table[c];
            } else if (json && (c == '\u2028' || c == '\u2029')) {
                // line separators end a JavaScript string literal
                rep = c == '\u2028' ? "\\u2028" : "\\u2029";
            } else {
                rep = null;
            }
            if (rep != null) {
                if (i > last) {
                    out.write(str, last, i - last);
                }
                out.write(rep);
                last = i + 1;
            }
        }
        if (len > last) {
            out.write(str, last, len - last);
        }
    }
}
