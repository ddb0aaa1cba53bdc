// Stand-in for Eterna (self.micromagic), which no registry serves: the shared log and constant resolving.
package self.micromagic.eterna.share;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Tool {

    public static final Log log = LogFactory.getLog("self.micromagic.eterna");

    /**
     * Replaces every "${name}" in the text by the factory attribute of that name (left as is when the
     * factory has no such attribute).
     */
    public static String resolveConst(String text, EternaFactory factory) {
        if (text == null || factory == null || text.indexOf("${") == -1) {
            return text;
        }
        StringBuilder buf = new StringBuilder(text.length());
        int pos = 0;
        while (true) {
            int begin = text.indexOf("${", pos);
            int end = begin == -1 ? -1 : text.indexOf('}', begin + 2);
            if (end == -1) {
                buf.append(text, pos, text.length());
                break;
            }
            String key = text.substring(begin + 2, end);
            Object value = factory.getAttribute(key);
            buf.append(text, pos, begin);
            buf.append(value == null ? text.substring(begin, end + 1) : String.valueOf(value));
            pos = end + 1;
        }
        return buf.toString();
    }
}
