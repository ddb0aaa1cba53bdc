// Stand-in for Eterna (self.micromagic), which no registry serves: writes values into AppData log nodes (dom4j elements).
package self.micromagic.eterna.model;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

import self.micromagic.eterna.share.EternaException;

public class AppDataLogExecute {

    /** Nested levels printed at most (deeper values are cut). */
    private static final int MAX_DEPTH = 8;

    /** Writes a value under a log node. */
    public interface Printer {
        void printObject(Element parent, Object value) throws Exception;
    }

    /** A value that writes itself into a log node. */
    public interface BeanPrinter {
        void print(Printer printer, Element parent, Object value) throws Exception;
    }

    private static final class DepthPrinter implements Printer {
        private int depth;

        @Override
        public void printObject(Element parent, Object value) throws Exception {
            if (this.depth >= MAX_DEPTH) {
                parent.addAttribute("cut", "true");
                return;
            }
            this.depth++;
            try {
                print(this, parent, value);
            } finally {
                this.depth--;
            }
        }
    }

    /**
     * Writes the value under the parent: attribute "type" (the class) and the text for simple values,
     * "entry"/"item" children for maps, collections and arrays, BeanPrinter values write themselves.
     */
    public static void printObject(Element parent, Object value) {
        if (parent == null) {
            return;
        }
        try {
            new DepthPrinter().printObject(parent, value);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new EternaException("Error in print log value.", ex);
        }
    }

    private static void print(Printer printer, Element parent, Object value) throws Exception {
        if (value == null) {
            parent.addAttribute("isNull", "true");
            return;
        }
        if (value instanceof BeanPrinter) {
            ((BeanPrinter) value).print(printer, parent, value);
            return;
        }
        parent.addAttribute("type", value.getClass().getName());
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Date || value instanceof Enum) {
            parent.setText(String.valueOf(value));
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Element item = parent.addElement("entry");
                item.addAttribute("key", String.valueOf(e.getKey()));
                printer.printObject(item, e.getValue());
            }
        } else if (value instanceof Collection) {
            parent.addAttribute("size", Integer.toString(((Collection<?>) value).size()));
            for (Iterator<?> itr = ((Collection<?>) value).iterator(); itr.hasNext();) {
                printer.printObject(parent.addElement("item"), itr.next());
            }
        } else if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            parent.addAttribute("size", Integer.toString(len));
            for (int i = 0; i < len; i++) {
                printer.printObject(parent.addElement("item"), Array.get(value, i));
            }
        } else {
            parent.setText(String.valueOf(value));
        }
    }
}
