// Stand-in for Eterna (self.micromagic), which no registry serves: escapes text for JSON/JavaScript strings and HTML.
package self.micromagic.eterna.view;

import java.io.IOException;
import java.io.Writer;

public interface StringCoder {

    /** The text escaped for the inside of a JSON (or JavaScript) string, without the quotes. */
    String toJsonString(String str);

    void toJsonString(Writer out, String str) throws IOException;

    /** The text escaped for HTML content or attribute values. */
    String toHTML(String str);

    void toHTML(Writer out, String str) throws IOException;
}
