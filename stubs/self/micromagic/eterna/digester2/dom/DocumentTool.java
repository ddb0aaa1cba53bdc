// Stand-in for Eterna (self.micromagic), which no registry serves: reads XML into dom4j documents and element texts.
package self.micromagic.eterna.digester2.dom;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DocumentTool {

    /** Reads the stream (and closes it) into a document; no DTD or external entity is fetched. */
    public static Document createDoc(InputStream in) throws DocumentException {
        if (in == null) {
            throw new DocumentException("No input stream to read.");
        }
        SAXReader reader = new SAXReader();
        reader.setValidation(false);
        reader.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new java.io.StringReader("")));
        try {
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ex) {
            // the parser doesn't know the feature: the entity resolver above still keeps DTDs out
        }
        try {
            return reader.read(in);
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
                // already read
            }
        }
    }

    /** The trimmed text of the element, null for a null element. */
    public static String getElementText(Element element) {
        return getElementText(element, true);
    }

    /** The text of the element (trimmed if asked), null for a null element. */
    public static String getElementText(Element element, boolean trim) {
        if (element == null) {
            return null;
        }
        String text = element.getText();
        return trim ? text.trim() : text;
    }
}
