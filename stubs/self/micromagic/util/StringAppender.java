// Stand-in for Eterna (self.micromagic), which no registry serves: a chained string builder (StringBuilder underneath) with appendln.
package self.micromagic.util;

public class StringAppender implements CharSequence, Appendable {

    private final StringBuilder buf;

    public StringAppender() {
        this(16);
    }

    public StringAppender(int capacity) {
        this.buf = new StringBuilder(Math.max(capacity, 0));
    }

    public StringAppender append(Object obj) {
        this.buf.append(obj);
        return this;
    }

    public StringAppender append(String str) {
        this.buf.append(str);
        return this;
    }

    public StringAppender append(CharSequence s) {
        this.buf.append(s);
        return this;
    }

    public StringAppender append(CharSequence s, int start, int end) {
        this.buf.append(s, start, end);
        return this;
    }

    public StringAppender append(char[] str) {
        this.buf.append(str);
        return this;
    }

    public StringAppender append(char[] str, int offset, int len) {
        this.buf.append(str, offset, len);
        return this;
    }

    public StringAppender append(boolean b) {
        this.buf.append(b);
        return this;
    }

    public StringAppender append(char c) {
        this.buf.append(c);
        return this;
    }

    public StringAppender append(int i) {
        this.buf.append(i);
        return this;
    }

    public StringAppender append(long l) {
        this.buf.append(l);
        return this;
    }

    public StringAppender append(float f) {
        this.buf.append(f);
        return this;
    }

    public StringAppender append(double d) {
        this.buf.append(d);
        return this;
    }

    /** Appends the line separator. */
    public StringAppender appendln() {
        this.buf.append(Utility.LINE_SEPARATOR);
        return this;
    }

    public void setLength(int len) {
        this.buf.setLength(len);
    }

    public int length() {
        return this.buf.length();
    }

    public char charAt(int index) {
        return this.buf.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return this.buf.subSequence(start, end);
    }

    public String toString() {
        return this.buf.toString();
    }

}
