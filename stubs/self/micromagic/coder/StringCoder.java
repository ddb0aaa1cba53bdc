// Stand-in for Eterna (self.micromagic), which no registry serves: turns any text into Java identifier chars and back (escapeChar then 4 lower-case hex digits); subclasses may change single chars.
package self.micromagic.coder;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * encodeString keeps Java identifier chars (a first char must be able to start an identifier)
 * and writes every other char, and the escape char itself, as escapeChar + 4 lower-case hex digits.
 * decodeString reverses it. Subclasses override encodeChar/decodeChar and may look around the
 * current char with getChar(offset, ..) and skip chars with skipChars. Calls are synchronized
 * because the position is kept in the instance.
 */
public class StringCoder {

    protected char escapeChar = '$';

    private String src;
    private int pos;

    public synchronized String encodeString(String str) {
        if (str == null) {
            return null;
        }
        StringWriter out = new StringWriter(str.length() + 16);
        this.src = str;
        try {
            for (this.pos = 0; this.pos < str.length(); this.pos++) {
                this.encodeChar(out, str.charAt(this.pos));
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            this.src = null;
        }
        return out.toString();
    }

    public synchronized String decodeString(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(str.length());
        this.src = str;
        try {
            for (this.pos = 0; this.pos < str.length(); this.pos++) {
                char c = str.charAt(this.pos);
                out.append(c == this.escapeChar ? this.decodeChar(c) : c);
            }
        } finally {
            this.src = null;
        }
        return out.toString();
    }

    /** Writes one char of the text being encoded. */
    protected void encodeChar(Writer out, char c) throws IOException {
        boolean plain = c != this.escapeChar
                && (this.pos == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c));
        this.writeChar(c, out, !plain);
    }

    /** Called at an escape char of the text being decoded; returns the char it stands for. */
    protected char decodeChar(char c) {
        if (this.pos + 4 < this.src.length()) {
            String hex = this.src.substring(this.pos + 1, this.pos + 5);
            if (hex.matches("[0-9a-f]{4}")) {
                this.skipChars(4);
                return (char) Integer.parseInt(hex, 16);
            }
        }
        return c;
    }

    /**
     * The char at offset from the current one in the text being worked on, or -1 outside it.
     * inDecode tells whether the caller is decoding; the same text is used either way.
     */
    protected int getChar(int offset, boolean inDecode) {
        int i = this.pos + offset;
        return this.src == null || i < 0 || i >= this.src.length() ? -1 : this.src.charAt(i);
    }

    /** Moves the current position forward. */
    protected void skipChars(int count) {
        this.pos += count;
    }

    /** Writes c as is, or (needEscape) as escapeChar + 4 hex digits. */
    protected void writeChar(char c, Writer out, boolean needEscape) throws IOException {
        if (!needEscape) {
            out.write(c);
            return;
        }
        out.write(this.escapeChar);
        String hex = Integer.toHexString(c);
        for (int i = hex.length(); i < 4; i++) {
            out.write('0');
        }
        out.write(hex);
    }

}
