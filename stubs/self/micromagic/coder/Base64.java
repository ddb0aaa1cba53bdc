// Stand-in for Eterna (self.micromagic), which no registry serves: Base64 with the standard or a caller-given alphabet (65 chars, the last is the pad), on java.util.Base64.
package self.micromagic.coder;

public class Base64 {

    private static final char[] STANDARD =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

    /** null for the standard alphabet, else standard char to own char. */
    private final char[] toOwn;
    /** null for the standard alphabet, else own char to standard char. */
    private final char[] toStandard;

    public Base64() {
        this.toOwn = null;
        this.toStandard = null;
    }

    /** chars: 64 digit chars in value order then the pad char. */
    public Base64(char[] chars) {
        if (chars == null || chars.length < 65) {
            throw new IllegalArgumentException("A Base64 alphabet needs 65 chars (64 digits and the pad).");
        }
        this.toOwn = new char[128];
        this.toStandard = new char[Character.MAX_VALUE + 1];
        for (int i = 0; i < 65; i++) {
            this.toOwn[STANDARD[i]] = chars[i];
            this.toStandard[chars[i]] = STANDARD[i];
        }
    }

    public String byteArrayToBase64(byte[] buf) {
        if (buf == null) {
            return null;
        }
        String std = java.util.Base64.getEncoder().encodeToString(buf);
        if (this.toOwn == null) {
            return std;
        }
        char[] r = std.toCharArray();
        for (int i = 0; i < r.length; i++) {
            r[i] = this.toOwn[r[i]];
        }
        return new String(r);
    }

    /** Decodes; white space is skipped; a char outside the alphabet is an IllegalArgumentException. */
    public byte[] base64ToByteArray(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (this.toStandard != null) {
                char s = this.toStandard[c];
                if (s == 0) {
                    throw new IllegalArgumentException("Illegal Base64 char [" + c + "].");
                }
                c = s;
            }
            buf.append(c);
        }
        return java.util.Base64.getDecoder().decode(buf.toString());
    }

}
